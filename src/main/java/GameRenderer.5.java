import javax.microedition.lcdui.Image;

public final class GameRenderer extends GameState2 {

    public static void refreshOverlay() {
        if (overlayDirty) {
            Actor.cursor.posX = cursorX;
            Actor.cursor.posY = cursorY;
            Actor.cursor.drawAt(screen, viewX, viewY);
            Actor.cursor.update();
            // Actors of kinds 3 and 17 are redrawn over the cursor inside this world region, so
            // they cover it.
            boolean coveredByGoal = cursorWorldX < -118528 && cursorWorldY > -34816 && cursorWorldY < 13824;
            if (coveredByGoal) {
                System.out.println("cursor_covered_by_goal");
                for (int i = 0; i < Actor.actorCount; i++) {
                    Actor a = Actor.actors[i];
                    if (a.kind == 3 || a.kind == 17) {
                        a.drawAt(screen, viewX, viewY);
                    }
                }
            }
            overlayDirty = false;
        }
    }

    private static String truncateWithDots(String s, int width) {
        if (s.length() <= width) {
            return s;
        }
        // When the last character kept would be a space, it is dropped so the dot does not follow
        // a blank. "Hello world" at width 7 gives "Hello.". width must be at least 2.
        if (s.substring(width - 2, width - 1).equals(" ")) {
            return new StringBuffer().append(s.substring(0, width - 2)).append(".").toString();
        }
        return new StringBuffer().append(s.substring(0, width - 1)).append(".").toString();
    }

    /**
     * Letters and digits use the base offsets. Any other character is looked up in the table, and
     * -1 means it has no glyph.
     */
    public static int charToGlyphIndex(char ch) {
        if (ch >= 'A' && ch <= 'Z') {
            return ch - 65 + glyphUpperBase;
        } else if (ch >= 'a' && ch <= 'z') {
            return ch - 97 + glyphLowerBase;
        } else if (ch >= '0' && ch <= '9') {
            return ch - 48 + glyphDigitBase;
        } else {
            return "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*()=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df\u06ff\u011e\u0130\u015e\u011f\u0131\u015f\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b\u0105\u0107\u0119\u0142\u0144\u015b\u017a\u017c\u010c\u010e\u011a\u0147\u0158\u0160\u0164\u016e\u00dd\u017d\u010d\u010f\u011b\u0148\u0159\u0161\u0165\u016f\u00fd\u017e\u00ba\u00b0\u00a5\u0130&"
                    .indexOf(ch);
        }
    }

    private static char glyphIndexToChar(int index) {
        // Index 250 is reserved for a space.
        return index == 250 ? ' ' : "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*()=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df\u06ff\u011e\u0130\u015e\u011f\u0131\u015f\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b\u0105\u0107\u0119\u0142\u0144\u015b\u017a\u017c\u010c\u010e\u011a\u0147\u0158\u0160\u0164\u016e\u00dd\u017d\u010d\u010f\u011b\u0148\u0159\u0161\u0165\u016f\u00fd\u017e\u00ba\u00b0\u00a5\u0130&"
                .charAt(index);
    }

    public static int measureText(String text, int fontIndex) {
        int sum = 0;
        int len = text.length();
        Glyphs g = Glyphs.sprites[fontIndex + 20];
        for (int i = 0; i < len; i++) {
            char ch = text.charAt(i);
            int idx = charToGlyphIndex(ch);
            if (idx == -1) {
                sum += 4 + glyphSpacing[fontIndex];
            } else {
                sum += getGlyphWidth(g, idx) + glyphSpacing[fontIndex];
            }
        }
        // The spacing after the last glyph is removed, so an empty string yields minus the
        // spacing. Unknown characters count as 4 pixels wide.
        return sum - glyphSpacing[fontIndex];
    }

    public static int getGlyphWidth(Glyphs g, int index) {
        // Metrics hold four ints per glyph, with the width at offset 2.
        return g.metrics[(index << 2) + 2];
    }

    private static void drawCountdown() {
        Actor a = Actor.countdownActor;
        // The countdown starts once on entering screen state 13 and then runs for 100 calls.
        if (GameState.screenState == 13 && !countdownStarted) {
            a.activate(stage + 1, true);
            countdownStarted = true;
            countdownTicks = 100;
        }
        if (countdownTicks-- > 0) {
            if (a.mode == 0) {
                fillBand(screen, 0, 21, 320, 1, 20, 1);
                String text = new StringBuffer().append(label(367 + worldIndex)).append(" ").append(label(356)).toString();
                drawTextAt(screen, text, 160, 34, 1, 18, 1);
            } else {
                fillBand(screen, 0, 177, 320, 1, 20, 1);
                Glyphs.sprites[14].drawFrame(screen, stage + 1, 0, 20, 180, 0, 0);
                drawTextAt(screen, label(382 + stage), 34, 189, 1, 17, 1);
                Glyphs.sprites[14].drawFrame(screen, 0, 0, 138, 180, 0, 0);
                drawTextAt(screen, new StringBuffer().append("").append(itemsLeft).append(" ").append(label(385)).toString(), 152, 189, 1, 17, 1);
                Glyphs.sprites[14].drawFrame(screen, 5, 0, 270, 180, 0, 0);
                drawTextAt(screen, new StringBuffer().append(itemsFound).append("").toString(), 282 + (itemsFound > 9 ? 0 : 4), 189, 1, 17, 1);
                int w = drawTextAt(screen, "C", 307, 189, 1, 20, 1);
                screen.setColor(16777215);
                screen.fillArc(307 - w - 7, 183, 4, 4, 0, 360);
                screen.setColor(12, 15, 205);
                screen.drawLine(307 - w - 6, 185, 307 - w - 5, 185);
            }
        }
    }

    private static boolean isSendBlocked() {
        // Recording happens only in mode 4 and in the listed screen and sub-states. Everywhere
        // else the send calls do nothing.
        return !(mode == 4 && (GameState.screenState == 0 || GameState.subState == 11
                || GameState.screenState == 1 && GameState.subState == 0 && GameState.subStep <= 14));
    }

    private static void resetSendHeader() {
        if (isSendBlocked()) {
            return;
        }
        // View origin goes in slots 1-2. Slot 0 is filled with the length by commitQueue, and
        // commands start at 3.
        packetLength = 3;
        packetBuffer[1] = (short) viewX;
        packetBuffer[2] = (short) viewY;
    }

    public static void enqueueCommand(int id, int x1, int y1, boolean visible, boolean opaque, int a, int b) {
        if (isSendBlocked()) {
            return;
        }
        // Each command takes four shorts: id in the high byte with b in the low byte; x1 shifted
        // left with the visible flag in bit 0; y1 shifted left with the opaque flag in bit 0; then
        // a. Coordinates must therefore fit in 15 signed bits, and b must fit in 8 bits.
        packetBuffer[packetLength++] = (short) ((id << 8) + b);
        packetBuffer[packetLength++] = (short) ((x1 << 1) + (visible ? 1 : 0));
        packetBuffer[packetLength++] = (short) ((y1 << 1) + (opaque ? 1 : 0));
        packetBuffer[packetLength++] = (short) a;
    }

    // Appends the packet being built to the ring buffer, dropping the oldest packets until it fits.
    private static void commitQueue() {
        if (isSendBlocked()) {
            return;
        }
        int freeBytes;
        if (ringHead >= ringTail && ringWrapped) {
            freeBytes = ringHead - ringTail;
        } else {
            freeBytes = 8600 - ringTail + ringHead;
        }
        // This reserves one extra slot after the commands for a trailing copy of the length. Every
        // packet then carries its length at both ends, so receivePacket can step forward or
        // backward through the ring.
        packetLength++;
        // This drops the oldest packets, advancing head by each one's leading length, until the
        // new packet fits. The comparison is <= so that a completely full buffer never looks the
        // same as an empty one.
        while (freeBytes <= packetLength) {
            freeBytes += ringBuffer[ringHead];
            if ((ringHead += ringBuffer[ringHead]) >= 8600) {
                ringHead -= 8600;
            }
        }
        packetBuffer[0] = (short) packetLength;
        packetBuffer[packetLength - 1] = (short) packetLength;
        // The test is strict, so tail stays below 8600 and never needs a wrap of its own.
        if (ringTail + packetLength < 8600) {
            System.arraycopy(packetBuffer, 0, ringBuffer, ringTail, packetLength);
            ringTail += packetLength;
        } else {
            int firstPart = 8600 - ringTail;
            System.arraycopy(packetBuffer, 0, ringBuffer, ringTail, firstPart);
            System.arraycopy(packetBuffer, firstPart, ringBuffer, 0, packetLength - firstPart);
            ringTail = packetLength - firstPart;
        }
        ringWrapped = true;
    }

    public static boolean receivePacket(int r) {
        try {
            if (!replaying && !replayRequested && !isKeyDown(68, 0) && !isKeyPressed(68, 0)) {
                return false;
            }
            if (replayRequested) {
                replayRequested = false;
            }
            if (!replaying && (isKeyDown(4, 0) || isKeyPressed(4, 0)) || replaying) {
                if (ringCursor == ringTail) {
                    replaying = false;
                    return true;
                }
                // Stepping forward reads the packet's leading length at the cursor. The scratch
                // buffer grows when a stored packet is longer than it.
                if ((packetLength = ringBuffer[ringCursor]) > packetBuffer.length) {
                    packetBuffer = new short[packetLength];
                }
                // replayDepth counts packets stepped forward. The backward branch refuses to go
                // below zero, so it can only rewind what was stepped over.
                replayDepth++;
                if (ringCursor + packetLength < 8600) {
                    System.arraycopy(ringBuffer, ringCursor, packetBuffer, 0, packetLength);
                } else {
                    int c = 8600 - ringCursor;
                    System.arraycopy(ringBuffer, ringCursor, packetBuffer, 0, c);
                    System.arraycopy(ringBuffer, 0, packetBuffer, c, packetLength - c);
                }
                if ((ringCursor += packetLength) >= 8600) {
                    ringCursor -= 8600;
                }
            } else if (!replaying && (isKeyDown(64, 0) || isKeyPressed(64, 0))) {
                if (ringCursor == ringHead) {
                    return false;
                }
                if (replayDepth <= 0) {
                    return false;
                }
                replayDepth--;
                // Stepping backward reads the trailing length stored in the slot just before the
                // cursor, wrapping from 0 to 8599.
                int i = ringCursor - 1;
                if (i < 0) {
                    i += 8600;
                }
                packetLength = ringBuffer[i];
                if (ringCursor - packetLength >= 0) {
                    System.arraycopy(ringBuffer, ringCursor - packetLength, packetBuffer, 0, packetLength);
                } else {
                    // When the packet straddles the wrap point, its tail part sits at the start of
                    // the ring and its head part at the end. The two copies put them back in
                    // order.
                    System.arraycopy(ringBuffer, 0, packetBuffer, packetLength - ringCursor, ringCursor);
                    System.arraycopy(ringBuffer, 8600 - (packetLength - ringCursor), packetBuffer, 0, packetLength - ringCursor);
                }
                if ((ringCursor -= packetLength) < 0) {
                    ringCursor += 8600;
                }
            }
            // Slots 1 and 2 hold the view origin written by resetSendHeader. Commands start at
            // slot 3, and the last slot is the length trailer, which the loop stops before.
            redrawView(packetBuffer[1], packetBuffer[2]);
            for (int i = 3; i < packetLength - 1; i += 4) {
                int kind = packetBuffer[i] >> 8;
                int index = packetBuffer[i] & 255;
                // Arithmetic >>1 keeps the sign of negative coordinates. Bit 0 is the flag packed
                // by enqueueCommand.
                int sx = packetBuffer[i + 1] >> 1;
                int sy = packetBuffer[i + 2] >> 1;
                boolean flipX = (packetBuffer[i + 1] & 1) == 1;
                boolean flipY = (packetBuffer[i + 2] & 1) == 1;
                short frame = packetBuffer[i + 3];
                if (kind == 0 || kind == 1 || kind == 15) {
                    Player.noteMove(sx, sy);
                }
                Glyphs.sprites[kind].drawCell(screen, sx, sy, flipX, flipY, frame, index);
            }
        } catch (Exception exc) {
        }
        return false;
    }

    static void resetAllInput() {
        for (int i = 0; i < keySlotCount; i++) {
            keyState[i] = 0;
            keyDownEdge[i] = 0;
            keyUpEdge[i] = 0;
            keyHoldLatch[i] = 0;
            keyTapPending[i] = 0;
            keyFrames[i] = 0;
        }
        lastKeyMask = 0;
        for (int i = 0; i < 6; i++) {
            keyQueue[i] = 0;
            keyTimes[i] = 0;
        }
        queueHead = 0;
        queueTail = 0;
    }

    /**
     * Unlike resetAllInput, this leaves the event queue and its indices untouched.
     */
    static void clearInputArrays() {
        for (int i = 0; i < keySlotCount; i++) {
            keyState[i] = 0;
            keyDownEdge[i] = 0;
            keyUpEdge[i] = 0;
            keyHoldLatch[i] = 0;
            keyTapPending[i] = 0;
            keyFrames[i] = 0;
        }
        lastKeyMask = 0;
    }

    static boolean pushKeyEvent(int ev) {
        // Six slots with one always kept empty, so at most five events queue up. A full queue
        // rejects the event.
        if ((queueTail + 1) % 6 == queueHead) {
            return false;
        }
        keyQueue[queueTail] = ev;
        queueTail = (byte) ((queueTail + 1) % 6);
        return true;
    }

    private static int pollKeyEvent() {
        // With the queue empty, the last known mask is repeated, so a held key stays down.
        if (queueTail == queueHead) {
            return lastKeyMask;
        }
        int ev = keyQueue[queueHead];
        queueHead = (byte) ((queueHead + 1) % 6);
        return ev;
    }

    public static void updateKeyState() {
        int cur = pollKeyEvent();
        // Only slot 0 receives fresh input here. Edges are the bits newly set and newly cleared
        // relative to the previous state.
        keyDownEdge[0] = ~keyState[0] & cur;
        keyUpEdge[0] = keyState[0] & ~cur;
        keyState[0] = cur;
        keyFrames[0]++;
        for (int i = 0; i < keySlotCount; i++) {
            if (i == 1) {
                continue;
            }
            if (keyDownEdge[i] != 0) {
                // A second press of the same mask while a tap is pending sets keyHoldLatch for one
                // update. That press must come within 10 frames, or within 16 for mask 256. A
                // different mask, no pending tap, or a press that comes too late starts a new
                // pending tap instead.
                if (keyTapPending[i] == 0 || (keyDownEdge[i] != 256 || keyFrames[i] >= 16) && keyFrames[i] >= 10
                        || keyTapPending[i] != keyDownEdge[i]) {
                    keyFrames[i] = 0;
                    keyHoldLatch[i] = 0;
                    keyTapPending[i] = keyDownEdge[i];
                } else {
                    keyHoldLatch[i] = keyDownEdge[i];
                    keyTapPending[i] = 0;
                }
            } else if (keyHoldLatch[i] != 0) {
                keyHoldLatch[i] = 0;
            }
        }
    }

    public static long timeSince(int slot, int mode) {
        // slot is a single-bit key mask. floorLog2 turns it into the array index, for example 256
        // gives 8.
        return nowMillis - (mode == 0 ? lastTimesA[floorLog2(slot)] : lastTimesB[floorLog2(slot)]);
    }

    /** Maps an LCDUI key code to an internal key mask. */
    public static int keyCodeToMask(int keyCode) {
        int mask;
        switch (keyCode) {
            case -16:
            case 42:
                mask = 2048;
                break;
            case -7:
                mask = 4096;
                break;
            case -6:
                mask = 8192;
                break;
            case -5:
                mask = 256;
                break;
            case -4:
                mask = 32768;
                break;
            case -3:
                mask = 131072;
                break;
            case -2:
                mask = 65536;
                break;
            case -1:
                mask = 16384;
                break;
            case 35:
                mask = 512;
                break;
            case 48:
                mask = 1024;
                break;
            case 49:
                mask = 128;
                break;
            case 50:
                mask = 1;
                break;
            case 51:
                mask = 2;
                break;
            case 52:
                mask = 64;
                break;
            case 53:
                mask = 256;
                break;
            case 54:
                mask = 4;
                break;
            case 55:
                mask = 32;
                break;
            case 56:
                mask = 16;
                break;
            case 57:
                mask = 8;
                break;
            default:
                mask = 0;
                break;
        }
        return mask;
    }

    public static void updateColors() {
        colorFirst = slotFirst[0] == -1 || slotFirst[0] == -2 ? 16777215
                : Glyphs.colors[slotFirst[0]][3] & 16777215;
        levelFirst = slotLevel[slotFirst[0]];
        colorSecond = slotSecond[0] == -1 || slotSecond[0] == -2 ? 16777215
                : Glyphs.colors[slotSecond[0]][3] & 16777215;
        levelSecond = slotLevel[slotSecond[0]];
        // When both sides get the same non-white colour, the second side falls back to its next
        // slot so the two remain distinguishable.
        if (colorFirst == colorSecond && colorFirst != 16777215) {
            colorSecond = Glyphs.colors[slotSecond[1]][3] & 16777215;
            levelSecond = slotLevel[slotSecond[1]];
        }
    }

    public static void drawRadar() {
        if (showRadar) {
            screen.setColor(Integer.MAX_VALUE);
            screen.setClip(0, 0, 320, 224);
            // The translucent background is built once and reused.
            if (radarImage == null) {
                int[] px = new int[radarW * radarH];
                for (int i = 0; i < px.length; i++) {
                    px[i] = 1342177280;
                }
                radarImage = Image.createRGBImage(px, radarW, radarH, true);
            }
            screen.drawImage(radarImage, radarCenterX - radarHalfW, radarCenterY - radarHalfH, 0);
            screen.drawRect(radarCenterX - radarHalfW, radarCenterY - radarHalfH, radarW, radarH);
            screen.drawLine(radarCenterX, radarCenterY - radarHalfH, radarCenterX, radarCenterY + radarHalfH);
            screen.drawRect(radarCenterX - radarHalfW, radarCenterY - (markerH >> 1), markerW, markerH);
            screen.drawRect(radarCenterX + radarHalfW - markerW, radarCenterY - (markerH >> 1), markerW, markerH);
            screen.drawArc(radarCenterX - 10, radarCenterY - 10, 20, 20, 0, 360);
        }
        for (int i = 0; i < 2; i++) {
            // The order in which the two layers are drawn swaps every 8 ms of nowMillis, so
            // neither set of dots stays on top.
            int s = (int) (nowMillis >> 3) & 1 ^ i;
            GameState g = GameState.layers[s];
            int fill = s == 0 ? colorFirst : colorSecond;
            int edge = s == 0 ? levelFirst : levelSecond;
            for (int m = 0; m < 11; m++) {
                if (viewMode != 2 || s != 1 || m == 0) {
                    if (stage == 1 && edge == 11184810) {
                        edge = 11141120;
                    }
                    Player e = g.entities[m];
                    Actor eb = e;
                    if (e.dead != 0 || eb == null) {
                        continue;
                    }
                    // World positions are in 1/256 units, then scaled down by radarScale around
                    // the radar centre.
                    int px = radarCenterX + (eb.worldX >> 8) / radarScale - 1;
                    int py = radarCenterY + (eb.worldY >> 8) / radarScale - 1;
                    if (showRadar) {
                        screen.setColor(edge);
                        screen.drawRect(px - 1, py - 1, 3, 3);
                        screen.setColor(fill);
                        screen.fillRect(px, py, 2, 2);
                    }
                }
            }
        }
        // The player marker colour alternates on every call to give a blink.
        if (blinkPhase) {
            blinkPhase = false;
            screen.setColor(16768134);
        } else {
            blinkPhase = true;
            screen.setColor(15310398);
        }
        Actor player = Actor.player;
        Actor focusEnt = null;
        int px2 = radarCenterX + (player.worldX >> 8) / radarScale - 1;
        int py2 = radarCenterY + (player.worldY >> 8) / radarScale - 1;
        if (showRadar) {
            screen.fillRect(px2, py2, 4, 4);
            screen.setColor(13193474);
            screen.drawRect(px2 - 1, py2 - 1, 5, 5);
        }
        if (viewMode == 13) {
            if (Player.lockedTarget != null && Player.lockedTarget.dead == 0) {
                focusEnt = Player.lockedTarget;
            }
        } else if (GameState.focusActor != null) {
            focusEnt = GameState.focusActor;
        }
        if (focusEnt != null) {
            if (blinkPhase) {
                screen.setColor(4494062);
            } else {
                screen.setColor(4486894);
            }
            px2 = radarCenterX + (focusEnt.worldX >> 8) / radarScale - 1;
            py2 = radarCenterY + (focusEnt.worldY >> 8) / radarScale - 1;
            if (showRadar) {
                screen.fillRect(px2, py2, 4, 4);
                screen.setColor(20172);
                screen.drawRect(px2 - 1, py2 - 1, 5, 5);
            }
        }
    }

    public static short readShortBE(byte[] data, int offset) {
        // Big-endian read. The cast sign-extends values of 0x8000 and above.
        return (short) ((data[offset] & 255) << 8 | data[offset + 1] & 255);
    }

    public static short readShortLE(byte[] data, int offset) {
        // Little-endian counterpart of readShortBE.
        return (short) ((data[offset + 1] & 255) << 8 | data[offset] & 255);
    }

    /**
     * Binary search for the highest set bit, for example 1000 gives 9 and 65536 gives 16. Zero and
     * negative values give 0.
     */
    public static int floorLog2(int v) {
        int shift;
        int bit = 256;
        int pos = 0;
        if (v >= 65536) {
            pos = 16;
            bit = 16777216;
        }
        if (v >= bit) {
            pos += 8;
            shift = bit << 4;
        } else {
            shift = bit >> 4;
        }
        if (v >= shift) {
            pos += 4;
            bit = shift << 2;
        } else {
            bit = shift >> 2;
        }
        if (v >= bit) {
            pos += 2;
            shift = bit << 1;
        } else {
            shift = bit >> 1;
        }
        if (v >= shift) {
            pos++;
        }
        return pos;
    }

    public static int clamp(int v, int min, int max) {
        return v > max ? max : v < min ? min : v;
    }

    /**
     * The result is inclusive at both ends, and the bounds may be given in either order.
     */
    public static int randomRange(int min, int max) {
        if (max == min) {
            return min;
        }
        if (max < min) {
            int t = min;
            min = max;
            max = t;
        }
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    public static int powerOfTen(int digits, int n) {
        int v = 1;
        for (int i = 0; i < n; i++) {
            v *= 10;
        }
        return v;
    }

    // Integer approximation of the Euclidean length of (dx, dy).
    public static int approxDistance(int dx, int dy) {
        int a = 0;
        int b = 0;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        if (dx > dy) {
            a = dy;
            b = dx;
        } else {
            a = dx;
            b = dy;
        }
        // This is max + min*(1 - 1/2 - 1/4 + 1/8). For (300,400) that is 400 + 112 = 512.
        return b + a - (a >> 1) - (a >> 2) + (a >> 3);
    }

    public static int approxMagnitude(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int a;
        int b;
        if (dx < dy) {
            a = dx;
            b = dy;
        } else {
            a = dy;
            b = dx;
        }
        // This computes roughly (246*max + 102*min)/256. For (300,400) it gives 503, against an
        // exact length of 500.
        return ((b << 8) + (b << 3) - (b << 4) - (b << 1) + (a << 7) - (a << 5) + (a << 3) - (a << 1)) >> 8;
    }
}
