/*
 * Decodes text by id into a 20-slot round-robin cache, draws the banner and score bar from frame
 * counters, reads entries from a chunked resource archive, and records commands as shorts. The
 * archive reader keeps one forward-only stream and its position in GameState.archivePos.
 * loadArchive reads the header, seekChunk picks and reopens chunk files, seekTo skips forward or
 * reopens to go back, and the read methods keep the position in step. seekChunk reads
 * GameState.chunkOffsets, which this file never fills.
 */
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Text cache, banner and score drawing, resource archive reading and command recording.
 */
public final class Text {

	/**
	 * A decoded string stays until its slot in the cacheOrder ring comes round again, and then the
	 * older id is evicted; -1 marks an unused slot. stringOffsets needs an entry past the last id,
	 * since length is the gap to the next offset. Any exception gives null.
	 */
	public static String getString(int id) {
		try {
			if (GameState.textCache[id] == null) {
				GameState.cacheIndex = ++GameState.cacheIndex % 20;
				if (GameState.cacheOrder[GameState.cacheIndex] != -1) {
					GameState.textCache[GameState.cacheOrder[GameState.cacheIndex]] = null;
				}
				GameState.cacheOrder[GameState.cacheIndex] = (short) id;
				int length = GameState.stringOffsets[id + 1] - GameState.stringOffsets[id];
				GameState.textCache[id] = GameScreen2.decodeUtf8(GameState.stringData, GameState.stringOffsets[id], length);
			}
			return GameState.textCache[id];
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Advances one step per call using bannerFrame. Before frame 46, two lines grow in from
	 * opposite edges by 46 pixels a frame. From frame 6 the strip shows, with the image until
	 * frame 39 and the text until frame 40.
	 */
	public static void drawBanner(String text) {
		GameState.graphics.setClip(0, 54, 240, 43);
		if (GameState.bannerFrame < 46) {
			GameState.graphics.setColor(8962934);
			GameState.graphics.drawLine(0, 54 + GameState.bannerOffset, GameState.bannerFrame * 46, 54 + GameState.bannerOffset);
			GameState.graphics.drawLine(240 - GameState.bannerFrame * 46, 95 - GameState.bannerOffset, 240, 95 - GameState.bannerOffset);
		} else {
			GameState.graphics.setColor(8962934);
			GameState.graphics.drawLine(GameState.bannerSlide, 54 + GameState.bannerOffset, 240, 54 + GameState.bannerOffset);
		}

		if (GameState.bannerFrame > 5) {
			// The sound plays only on frame 6, and never for banner id 99.
			if (BattleState.state2 == 0 && BattleState.phase >= 3 && BattleState.phase <= 8 && GameState.bannerId != 99 && GameState.bannerFrame == 6) {
				GameUtils.playSound(6);
			}

			GameState.graphics.setColor(0);
			GameState.graphics.fillRect(0, 55 + GameState.bannerOffset - 2, 240, 2);
			GameState.graphics.fillRect(0, 55 + GameState.bannerOffset + 40 - GameState.bannerOffset * 2, 240, 2);
			GameState.fillGradient(GameState.graphics, 0, 55 + GameState.bannerOffset, 240, 40 - GameState.bannerOffset * 2, 0, 1846243);
			GameState.graphics.setClip(0, 26, 240, 320);
			int centerX = 216 - GameState.bannerImage.getWidth();
			if (GameState.bannerFrame < 40) {
				GameState.graphics.drawImage(GameState.bannerImage, centerX, 46, 0);
			}

			if (GameState.bannerFrame < 41) {
				GameState.drawText(GameState.graphics, text, centerX >> 1, 75, 0, 18, 0);
			}

			// Frames 41 to 45 add 4 to bannerOffset, which shrinks the gradient height 40 -
			// 2*offset from 40 to 0. After that, the start of the remaining line moves right 120
			// per frame.
			if (GameState.bannerFrame > 40 && GameState.bannerFrame < 46) {
				GameState.bannerOffset += 4;
			}

			if (GameState.bannerFrame > 45) {
				GameState.bannerSlide += 120;
			}
		}

		GameState.bannerFrame++;
	}

	/**
	 * Outside phase 1, this call draws with bannerY eased to three quarters. The end of the call
	 * resets it, unless state 2 returns early, in which case the easing carries over.
	 */
	public static void drawHud() {
		if (BattleState.phase != 1) {
			GameState.bannerY = GameState.bannerY * 3 / 4;
		}

		if (GameState.state == 2) {
			return;
		}

		GameState.graphics.setClip(0, 0, 240, 320);
		Drawing.drawBox(239, GameState.bannerY, 72, 2132310789);
		if (GameState.bannerFrame > 5 && GameState.bannerFrame < 67) {
			int baseY = 240 + (GameState.bannerY >> 1) - (BattleState.phase == 1 ? 6 : 0);
			GameState.prepareTeamBadge(BattleState.leftId, 62, baseY, 16);
			GameState.drawTeamBadge(GameState.graphics, BattleState.leftId, 62, baseY, 0, 16);
			GameState.prepareTeamBadge(BattleState.rightId, 157, baseY, 16);
			GameState.drawTeamBadge(GameState.graphics, BattleState.rightId, 157, baseY, 0, 16);
			GameState.drawText(GameState.graphics, GameState.playerIcons[BattleState.leftId], 52, baseY, 0, 20, 0);
			GameState.drawText(GameState.graphics, GameState.playerIcons[BattleState.rightId], 188, baseY, 0, 17, 0);
			// In phase 1 the score of the side not selected blinks: it shows while frameTick % 6
			// is below 3. swapPlayers decides which player is on the left.
			if (BattleState.phase != 1 || BattleState.selectedSide == BattleState.leftId || BattleState.frameTick % 6 < 3) {
				BattleState leftPlayer = GameState.swapPlayers ? BattleState.playerA : BattleState.playerB;
				GameState.drawText(GameState.graphics, "" + leftPlayer.score, 112, baseY, 0, 20, 0);
			}

			if (BattleState.phase != 1 || BattleState.selectedSide == BattleState.rightId || BattleState.frameTick % 6 < 3) {
				BattleState rightPlayer = GameState.swapPlayers ? BattleState.playerB : BattleState.playerA;
				GameState.drawText(GameState.graphics, "" + rightPlayer.score, 129, baseY, 0, 17, 0);
			}

			GameState.drawText(GameState.graphics, "-", 120, baseY, 0, 18, 0);
			if (BattleState.phase == 1) {
				baseY += GameState.bannerInts[1];
				GameState.drawText(GameState.graphics, GameState.versusIcon, 120, baseY, 2, 2, 0);
			}
		}

		GameState.bannerY = GameState.bannerInts[2] * 3 + 6;
	}

	/**
	 * Reopening the same name is skipped. The header is two little-endian shorts, size and chunk
	 * count, then one start index per chunk.
	 */
	private static void loadArchive(String fileName) throws Exception {
		if (GameState.archiveName != null && fileName.compareTo(GameState.archiveName) == 0) {
			return;
		}

		if (GameState.archive != null) {
			closeArchive();
		}

		GameState.archiveName = fileName;
		GameState.archive = openResource(GameState.archiveName);
		GameState.rawSize = (short) readShort();
		GameState.chunkTotal = (short) readShort();
		GameState.chunkStarts = new short[GameState.chunkTotal];

		for (int i = 0; i < GameState.chunkTotal; i++) {
			GameState.chunkStarts[i] = (short) readShort();
		}

		GameState.chunkIndex = 0;
		GameState.onArchiveOpened();
	}

	/**
	 * archivePos returns to 0 because the next stream starts at its first byte.
	 */
	private static void closeArchive() throws Exception {
		if (GameState.archive != null) {
			GameState.archive.close();
			GameState.archive = null;
		}

		GameState.archivePos = 0;
		System.gc();
	}

	/**
	 * Picks the last chunk whose start is at most index: starts {0, 40, 90} with index 50 give
	 * chunk 1, entry 10. On a chunk change, chunk 0 reopens the base file and rereads its header
	 * so archivePos counts from the file start; other chunks open name.n.
	 */
	private static int seekChunk(int index) throws Exception {
		int chunk;
		for (chunk = GameState.chunkTotal - 1; chunk >= 0 && GameState.chunkStarts[chunk] > index; chunk--) {
		}

		if (GameState.chunkIndex != chunk) {
			GameState.chunkIndex = chunk;
			closeArchive();
			if (GameState.chunkIndex == 0) {
				GameState.archive = openResource(GameState.archiveName);
				readShort();
				readShort();

				for (int i = 0; i < GameState.chunkTotal; i++) {
					readShort();
				}
			} else {
				GameState.archive = openResource(GameState.archiveName + "." + GameState.chunkIndex);
			}

			GameState.onArchiveOpened();
		} else if (GameState.archive == null) {
			if (GameState.chunkIndex == 0) {
				GameState.archive = openResource(GameState.archiveName);
			} else {
				GameState.archive = openResource(GameState.archiveName + "." + GameState.chunkIndex);
			}
		}

		// Length is the gap to the next offset minus the byte readByte consumes at the start.
		// Equal offsets give -1, which readChunk turns into null.
		int offset = index - GameState.chunkStarts[GameState.chunkIndex];
		int start = GameState.chunkOffsets[offset];
		int length = GameState.chunkOffsets[offset + 1] - GameState.chunkOffsets[offset] - 1;
		seekTo(start);
		readByte();
		return length;
	}

	/**
	 * Going back reopens the file and skips from 0, because the stream only reads forward; going
	 * forward skips only the difference.
	 */
	private static void seekTo(int position) throws Exception {
		if (GameState.archivePos == position) {
			return;
		}

		if (GameState.archivePos > position) {
			closeArchive();
			if (GameState.chunkIndex == 0) {
				GameState.archive = openResource(GameState.archiveName);
			} else {
				GameState.archive = openResource(GameState.archiveName + "." + GameState.chunkIndex);
			}
		} else {
			position -= GameState.archivePos;
		}

		skipBytes(position);
	}

	/**
	 * Reads through one shared 256-byte buffer, so 600 bytes go as 256, 256 and 88.
	 */
	private static void skipBytes(int numBytes) throws Exception {
		if (numBytes == 0) {
			return;
		}

		if (GameState.skipBuffer == null) {
			GameState.skipBuffer = new byte[256];
		}

		while (numBytes > 256) {
			readFully(GameState.skipBuffer, 0, 256);
			numBytes -= 256;
		}

		if (numBytes > 0) {
			readFully(GameState.skipBuffer, 0, numBytes);
		}
	}

	/**
	 * At end of stream it returns -1 without advancing archivePos.
	 */
	private static int readByte() throws Exception {
		int value = GameState.archive.read();
		if (value >= 0) {
			GameState.archivePos++;
		}

		return value;
	}

	/**
	 * Little-endian, since Java evaluates the left read first: bytes 1 then 2 give 513.
	 */
	private static int readShort() throws Exception {
		return readByte() & 255 | (readByte() & 255) << 8;
	}

	public static int readInt() throws Exception {
		return readByte() & 255 | (readByte() & 255) << 8 | ((readByte() & 255) << 16 | (readByte() & 255) << 24);
	}

	/**
	 * Repeats read until the whole length is filled, since one read may return fewer bytes.
	 */
	private static int readFully(byte[] buffer, int offset, int length) throws Exception {
		int remaining = length;
		int read;
		for (read = 0; remaining > 0; offset += read) {
			read = GameState.archive.read(buffer, offset, remaining);
			remaining -= read;
		}

		GameState.archivePos += length;
		return length;
	}

	private static InputStream openResource(String name) {
		return new DataInputStream(name.getClass().getResourceAsStream(name));
	}

	private static byte[] readChunk(int index) throws Exception {
		int length = seekChunk(index);
		if (length < 0) {
			return null;
		}

		byte[] buffer = new byte[length];
		readFully(buffer, 0, buffer.length);
		return buffer;
	}

	private static byte[] readPalette(int index) throws Exception {
		return readChunk(index);
	}

	private static byte[] readIndex(int index) throws Exception {
		return readChunk(index);
	}

	/**
	 * Takes two entries from each of the level's two archives, closing each archive before the
	 * next one opens.
	 */
	public static void loadLevelData(int levelIndex) throws Exception {
		loadArchive(GameState.stageNames1[levelIndex]);
		GameState.frames1[0] = readPalette(GameState.frameOffsets1[levelIndex]);
		GameState.frameSizes1[0] = readIndex(GameState.frameOffsets1[levelIndex] + 2);
		closeArchive();
		loadArchive(GameState.stageNames2[levelIndex]);
		GameState.frames1[1] = readPalette(GameState.frameOffsets2[levelIndex]);
		GameState.frameSizes1[1] = readIndex(GameState.frameOffsets2[levelIndex] + 2);
		closeArchive();
		GameState.audioA = 2639;
		GameState.audioB = 767;
	}

	/**
	 * Always true outside mode 4. In mode 4 it is false during phase 0, during state2 11, or in
	 * phase 1 with state2 0 until frameTick passes 14.
	 */
	public static boolean canSendCommand() {
		return GameState.mode != 4 || BattleState.phase != 0 && BattleState.state2 != 11 && (BattleState.phase != 1 || BattleState.state2 != 0 || BattleState.frameTick > 14);
	}

	/**
	 * Records only when canSendCommand is false. Slot 0 is untouched, slots 1 and 2 take the
	 * cursor, and recording resumes at 3.
	 */
	public static void resetCommandQueue() {
		if (canSendCommand()) {
			return;
		}

		GameState.commandCount = 3;
		GameState.commandQueue[1] = (short) GameState.cursorX;
		GameState.commandQueue[2] = (short) GameState.cursorY;
	}

	/**
	 * Each command takes four shorts: cmd shifted 8 plus y, index doubled plus confirm, target
	 * doubled plus the side bit, then x. For example, cmd 2 with y 5 gives 517.
	 */
	public static void queueCommand(int cmd, int selectedIndex, int targetIndex, boolean confirm, boolean isPlayerA, int x, int y) {
		if (canSendCommand()) {
			return;
		}

		GameState.commandQueue[GameState.commandCount++] = (short) ((cmd << 8) + y);
		GameState.commandQueue[GameState.commandCount++] = (short) ((selectedIndex << 1) + (confirm ? 1 : 0));
		GameState.commandQueue[GameState.commandCount++] = (short) ((targetIndex << 1) + (isPlayerA ? 1 : 0));
		GameState.commandQueue[GameState.commandCount++] = (short) x;
	}

}
