import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The program's data: the options and progress record, the competition and career saves, the
 * resources read whole, the names of the database, the id lists and the stat formulas. Every
 * record goes through GameState2.accessRecord, which keeps one record (id 1) per store with a
 * 3-byte length in front, so a store holding nothing, or three zero bytes, reads back as null.
 * All state lives in GameState2's static fields; the few fields here only carry a save or load
 * in progress.
 */
public final class GameActions extends GameState2 {

    /**
     * First byte of every record written here. A record that starts with another value is taken
     * as no record, so an older or foreign layout never reaches the fields.
     */
    private static final byte RECORD_FORMAT = 1;

    /**
     * Layout of the options and progress record (DataForRF and its copy DataForRFBeckup): the
     * format byte, the won, drawn and lost counters of the 205 teams (resultCounts, 3 bytes a team,
     * 617 bytes), the trophy cabinet of screen 125 (slotColumns, 11 competitions of 3 bytes: won
     * flag 1, then the winning team little-endian), then one byte for each toggle of screen 120:
     * rows 0, 1 and 2, and row 3, which GameFlow.toggleSound flips and which is also the answer
     * to the sound question of state 9 (autoPlay, the sound switch), then one byte for each
     * default rule that GameScreens.resetSettings sets (screens 102 and 145, which store the
     * record when left): boot step 34 reads the record again after resetSettings to put them back.
     */
    private static final int PROGRESS_TEAMS = 1;
    private static final int PROGRESS_TROPHIES = PROGRESS_TEAMS + 617;
    private static final int PROGRESS_TOGGLES = PROGRESS_TROPHIES + 33;
    private static final int PROGRESS_RULES = PROGRESS_TOGGLES + 4;
    private static final int PROGRESS_SIZE = PROGRESS_RULES + 10;

    /**
     * Signature of the record found in the store openStore opened last, taken before any write
     * to it; "" when the store held no record.
     */
    private static String lastSignature = "";

    /**
     * A save writes through saveOut, a load reads through saveIn; the other one is null. Arrays
     * already written or read in this pass are kept in savedArrays in order, so an array that two
     * fields share (activeCards and bShorts, cardTiles and cardTilesA, alBytes and defaultTable)
     * is written once and shared again when it is read back.
     */
    private static DataOutputStream saveOut;
    private static DataInputStream saveIn;
    private static Vector savedArrays;

    /** Language passed to formatNumber for the amounts; set by loadStrings. */
    private static int numberLanguage;

    // ---------------------------------------------------------------------------------------
    // Records and saves
    // ---------------------------------------------------------------------------------------

    /**
     * Reads (write false) or writes (write true) the options and progress record in the named
     * store, DataForRF or its copy DataForRFBeckup. The record found in the store is signed first,
     * before any write, so storeSignature then tells what the store held. A read that finds a
     * record puts it into the fields. Returns true when the store held a record before the call.
     */
    static boolean openStore(String name, boolean write) {
        byte[] data = GameState2.accessRecord(false, null, name);
        lastSignature = signatureOf(data);
        if (write) {
            GameState2.accessRecord(true, packProgress(), name);
        } else if (data != null) {
            unpackProgress(data);
        }
        return data != null;
    }

    /**
     * The signature of the record that the last openStore found: its length and a checksum of its
     * bytes. Two stores that hold the same record give the same signature.
     */
    static String storeSignature() {
        return lastSignature;
    }

    private static String signatureOf(byte[] data) {
        if (data == null) {
            return "";
        }
        int sum = 0;
        for (int i = 0; i < data.length; i++) {
            sum = sum * 31 + (data[i] & 0xff);
        }
        return new StringBuffer().append(data.length).append(':').append(Integer.toHexString(sum)).toString();
    }

    /**
     * The options and progress record in DataForRF. A write also copies it into DataForRFBeckup,
     * so that the copy the game keeps itself never differs from the record: the check of state 9
     * then only finds a difference when DataForRF was put back from outside the game.
     */
    static boolean syncSaveRecord(boolean write) {
        boolean found = openStore("DataForRF", write);
        if (write) {
            openStore("DataForRFBeckup", true);
        }
        return found;
    }

    /**
     * Puts the progress back to a first start: no match won, drawn or lost by any team and an
     * empty trophy cabinet. At boot it runs between two reads of DataForRF, so a stored record
     * wins over it and only a first start keeps it.
     */
    static void resetProgress() {
        for (int i = 0; i < GameState2.resultCounts.length; i++) {
            GameState2.resultCounts[i] = 0;
        }
        for (int i = 0; i < GameState2.slotColumns.length; i++) {
            GameState2.slotColumns[i] = 0;
        }
    }

    private static byte[] packProgress() {
        byte[] data = new byte[PROGRESS_SIZE];
        data[0] = RECORD_FORMAT;
        System.arraycopy(GameState2.resultCounts, 0, data, PROGRESS_TEAMS, 617);
        System.arraycopy(GameState2.slotColumns, 0, data, PROGRESS_TROPHIES, 33);
        data[PROGRESS_TOGGLES] = (byte) (GameState2.isVisible ? 1 : 0);
        data[PROGRESS_TOGGLES + 1] = (byte) (GameState2.isRepeating ? 1 : 0);
        data[PROGRESS_TOGGLES + 2] = (byte) (GameState2.isDragging ? 1 : 0);
        data[PROGRESS_TOGGLES + 3] = (byte) (GameState2.autoPlay ? 1 : 0);
        data[PROGRESS_RULES] = (byte) GameState2.difficultyIndex;
        data[PROGRESS_RULES + 1] = (byte) GameState2.columnCount;
        data[PROGRESS_RULES + 2] = (byte) GameState2.cFCount;
        data[PROGRESS_RULES + 3] = (byte) GameState2.hitX;
        data[PROGRESS_RULES + 4] = (byte) GameState2.modeIndex;
        data[PROGRESS_RULES + 5] = (byte) GameState2.highScore;
        data[PROGRESS_RULES + 6] = (byte) GameState2.pixelCount;
        data[PROGRESS_RULES + 7] = (byte) GameState2.optionB;
        data[PROGRESS_RULES + 8] = (byte) GameState2.saveSlot;
        data[PROGRESS_RULES + 9] = (byte) GameState2.tempSlot;
        return data;
    }

    private static void unpackProgress(byte[] data) {
        if (data.length < PROGRESS_SIZE || data[0] != RECORD_FORMAT) {
            return;
        }
        System.arraycopy(data, PROGRESS_TEAMS, GameState2.resultCounts, 0, 617);
        System.arraycopy(data, PROGRESS_TROPHIES, GameState2.slotColumns, 0, 33);
        GameState2.isVisible = data[PROGRESS_TOGGLES] == 1;
        GameState2.isRepeating = data[PROGRESS_TOGGLES + 1] == 1;
        GameState2.isDragging = data[PROGRESS_TOGGLES + 2] == 1;
        GameState2.autoPlay = data[PROGRESS_TOGGLES + 3] == 1;
        GameState2.difficultyIndex = data[PROGRESS_RULES];
        GameState2.columnCount = data[PROGRESS_RULES + 1];
        GameState2.cFCount = data[PROGRESS_RULES + 2];
        GameState2.hitX = data[PROGRESS_RULES + 3];
        GameState2.modeIndex = data[PROGRESS_RULES + 4];
        GameState2.highScore = data[PROGRESS_RULES + 5];
        GameState2.pixelCount = data[PROGRESS_RULES + 6];
        GameState2.optionB = data[PROGRESS_RULES + 7];
        GameState2.saveSlot = data[PROGRESS_RULES + 8];
        GameState2.tempSlot = data[PROGRESS_RULES + 9];
    }

    /**
     * The exit path: accessRecord and state 9 close the stores they open in their finally
     * blocks, so none is left open and only the handle is dropped.
     */
    static void closeRecords() {
        GameState2.recordStore = null;
    }

    /**
     * The save of a competition or career ("cl_sav" + lastAction, with the level or "a" or 99
     * appended for the variants): write true stores the whole competition and career state,
     * write false puts a stored one back. Returns false when a read finds no save, or one the
     * state 9 check cleared (a record of zeros).
     */
    static boolean syncRecordStore(boolean write, String name) {
        try {
            savedArrays = new Vector();
            if (write) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                saveOut = new DataOutputStream(bytes);
                saveOut.writeByte(RECORD_FORMAT);
                syncState();
                saveOut.flush();
                GameState2.accessRecord(true, bytes.toByteArray(), name);
                if (GameState2.lastAction == 9 || GameState2.lastAction == 10) {
                    // A career's squads go with it (read back on Continue, GameController 110).
                    String squads = GameState2.lastAction == 9 ? "ml_" : "bal_";
                    GameState2.accessRecord(true, GameState2.dbPageTable, squads + "pt");
                    GameState2.accessRecord(true, GameState2.dbFontTable, squads + "ft");
                }
                return true;
            }
            byte[] data = GameState2.accessRecord(false, null, name);
            if (data == null || data[0] != RECORD_FORMAT) {
                return false;
            }
            saveIn = new DataInputStream(new ByteArrayInputStream(data));
            saveIn.readByte();
            syncState();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            saveOut = null;
            saveIn = null;
            savedArrays = null;
        }
    }

    /**
     * The competition and career state, in GameState2's declaration order: the selected teams,
     * the career player and its points, the fixtures, tables, brackets and rosters of the
     * competitions, the season calendar, the career's four competitions and their tables, the
     * offers, the history, the cup state with its second-leg flag and the first leg's score, and
     * the two names and stage count of the 121-match mode. A save writes each field and a load
     * assigns it back in the same order, so the two always agree. The options and progress record
     * (resultCounts, slotColumns) is not part of it.
     */
    private static void syncState() throws IOException {
        GameState2.gridCounts = syncInts(GameState2.gridCounts);
        GameState2.yCoords = syncInts(GameState2.yCoords);
        GameState2.gameMode = syncInt(GameState2.gameMode);
        GameState2.mData = syncBytes(GameState2.mData);
        GameState2.editRecord = syncBytes(GameState2.editRecord);
        GameState2.editCountUp = syncInt(GameState2.editCountUp);
        GameState2.editCountDown = syncInt(GameState2.editCountDown);
        GameState2.cardIdList = syncInts(GameState2.cardIdList);
        GameState2.pointList = syncInts(GameState2.pointList);
        GameState2.yValues = syncInts(GameState2.yValues);
        GameState2.scoreBuffer = syncInts(GameState2.scoreBuffer);
        GameState2.newRecordFlag = syncFlag(GameState2.newRecordFlag);
        GameState2.lastScore = syncInt(GameState2.lastScore);
        GameState2.recordCount = syncInt(GameState2.recordCount);
        syncFixed(GameState2.vData);
        GameState2.cardTiles = syncBytes2(GameState2.cardTiles);
        GameState2.scoreBytes = syncBytes(GameState2.scoreBytes);
        GameState2.aeValues = syncInts(GameState2.aeValues);
        GameState2.jRows = syncBytes2(GameState2.jRows);
        GameState2.mShorts = syncShorts(GameState2.mShorts);
        GameState2.nShorts = syncShorts(GameState2.nShorts);
        GameState2.shortTableC = syncShorts(GameState2.shortTableC);
        GameState2.pShorts = syncShorts(GameState2.pShorts);
        GameState2.qShorts = syncShorts(GameState2.qShorts);
        GameState2.activeCards = syncShorts(GameState2.activeCards);
        GameState2.statTable2 = syncBytes2(GameState2.statTable2);
        GameState2.layerA = syncShorts3(GameState2.layerA);
        GameState2.layerB = syncShorts3(GameState2.layerB);
        GameState2.layerC = syncShorts3(GameState2.layerC);
        GameState2.layerD = syncShorts3(GameState2.layerD);
        GameState2.layerE = syncShorts3(GameState2.layerE);
        GameState2.winTable = syncShorts2(GameState2.winTable);
        GameState2.lossTable = syncShorts2(GameState2.lossTable);
        GameState2.drawTable = syncShorts2(GameState2.drawTable);
        GameState2.sShorts = syncShorts(GameState2.sShorts);
        GameState2.tShorts = syncShorts(GameState2.tShorts);
        GameState2.uShorts = syncShorts(GameState2.uShorts);
        GameState2.fShorts = syncShorts2(GameState2.fShorts);
        GameState2.gShorts = syncShorts2(GameState2.gShorts);
        GameState2.vShorts = syncShorts(GameState2.vShorts);
        GameState2.wShorts = syncShorts(GameState2.wShorts);
        GameState2.dFlag = (byte) syncInt(GameState2.dFlag);
        GameState2.eFlag = (byte) syncInt(GameState2.eFlag);
        GameState2.dYIndex = syncInt(GameState2.dYIndex);
        GameState2.menuChoice = syncInt(GameState2.menuChoice);
        GameState2.eaIndex = syncInt(GameState2.eaIndex);
        GameState2.activeBase = syncInt(GameState2.activeBase);
        GameState2.ecIndex = syncInt(GameState2.ecIndex);
        GameState2.xShorts = syncShorts(GameState2.xShorts);
        GameState2.edIndex = syncInt(GameState2.edIndex);
        GameState2.fFlag = (byte) syncInt(GameState2.fFlag);
        GameState2.fastMode = syncFlag(GameState2.fastMode);
        GameState2.flagOneDone = syncFlag(GameState2.flagOneDone);
        GameState2.flagTwoDone = syncFlag(GameState2.flagTwoDone);
        GameState2.flagThreeDone = syncFlag(GameState2.flagThreeDone);
        GameState2.pageSize = syncInt(GameState2.pageSize);
        GameState2.efIndex = syncInt(GameState2.efIndex);
        GameState2.gameMode2 = syncInt(GameState2.gameMode2);
        GameState2.level = syncInt(GameState2.level);
        GameState2.isMovable = syncFlag(GameState2.isMovable);
        GameState2.isBlocked = syncFlag(GameState2.isBlocked);
        GameState2.drawSplit = syncFlag(GameState2.drawSplit);
        GameState2.drawLines = syncFlag(GameState2.drawLines);
        GameState2.overflowFlag = syncFlag(GameState2.overflowFlag);
        GameState2.saveSucceeded = syncFlag(GameState2.saveSucceeded);
        GameState2.isSaved = syncFlag(GameState2.isSaved);
        GameState2.saveEnabled = syncFlag(GameState2.saveEnabled);
        GameState2.isLoaded = syncFlag(GameState2.isLoaded);
        GameState2.eiIndex = syncInt(GameState2.eiIndex);
        GameState2.ejIndex = syncInt(GameState2.ejIndex);
        GameState2.ekIndex = syncInt(GameState2.ekIndex);
        GameState2.modeSubtype = syncInt(GameState2.modeSubtype);
        GameState2.emIndex = syncInt(GameState2.emIndex);
        GameState2.selectedMode = syncInt(GameState2.selectedMode);
        GameState2.editMode = syncInt(GameState2.editMode);
        GameState2.epIndex = syncInt(GameState2.epIndex);
        GameState2.lastAction = syncInt(GameState2.lastAction);
        GameState2.needsRefresh = syncFlag(GameState2.needsRefresh);
        GameState2.counterK = syncInt(GameState2.counterK);
        GameState2.counterL = syncInt(GameState2.counterL);
        GameState2.alternateCard = syncInt(GameState2.alternateCard);
        GameState2.alternatePage = syncInt(GameState2.alternatePage);
        GameState2.etIndex = syncInt(GameState2.etIndex);
        GameState2.euIndex = syncInt(GameState2.euIndex);
        GameState2.evIndex = syncInt(GameState2.evIndex);
        GameState2.lRows = syncBytes2(GameState2.lRows);
        GameState2.playerCards = syncBytes(GameState2.playerCards);
        GameState2.rowOffset = syncInt(GameState2.rowOffset);
        GameState2.cardSelection = syncInt(GameState2.cardSelection);
        GameState2.eyIndex = syncInt(GameState2.eyIndex);
        GameState2.isStarted = syncFlag(GameState2.isStarted);
        GameState2.isEnded = syncFlag(GameState2.isEnded);
        GameState2.ezIndex = syncInt(GameState2.ezIndex);
        GameState2.eAIndex = syncInt(GameState2.eAIndex);
        GameState2.eBIndex = syncInt(GameState2.eBIndex);
        GameState2.musicName = syncString(GameState2.musicName);
        GameState2.nameB = syncString(GameState2.nameB);
        GameState2.cardTilesA = syncBytes2(GameState2.cardTilesA);
        GameState2.cardTilesB = syncBytes2(GameState2.cardTilesB);
        GameState2.cardTilesC = syncBytes2(GameState2.cardTilesC);
        GameState2.cardTilesD = syncBytes2(GameState2.cardTilesD);
        GameState2.qRows = syncBytes2(GameState2.qRows);
        GameState2.zShorts = syncShorts(GameState2.zShorts);
        GameState2.isBrief = syncFlag(GameState2.isBrief);
        GameState2.isFirst = syncFlag(GameState2.isFirst);
        GameState2.isSecond = syncFlag(GameState2.isSecond);
        GameState2.hasCharm = syncFlag(GameState2.hasCharm);
        GameState2.isBonus = syncFlag(GameState2.isBonus);
        GameState2.isFinal = syncFlag(GameState2.isFinal);
        GameState2.isGhost = syncFlag(GameState2.isGhost);
        GameState2.damageScale = syncInt(GameState2.damageScale);
        GameState2.priceStep = (byte) syncInt(GameState2.priceStep);
        GameState2.selectedCardIndex = syncInt(GameState2.selectedCardIndex);
        GameState2.lifeCount = syncInt(GameState2.lifeCount);
        GameState2.selectedCardValue = syncInt(GameState2.selectedCardValue);
        GameState2.selectedCardId = syncInt(GameState2.selectedCardId);
        GameState2.fGrid = syncInts2(GameState2.fGrid);
        GameState2.aShorts = syncShorts(GameState2.aShorts);
        // The two season calendars are constants: they are only registered, so that alBytes,
        // which points at one of them, is read back as that same table.
        keep(GameState2.defaultTable);
        keep(GameState2.akBytes);
        GameState2.alBytes = syncBytes(GameState2.alBytes);
        GameState2.isFilled = syncFlag(GameState2.isFilled);
        GameState2.bShorts = syncShorts(GameState2.bShorts);
        GameState2.cShorts = syncShorts(GameState2.cShorts);
        GameState2.dShorts = syncShorts(GameState2.dShorts);
        GameState2.eShorts = syncShorts(GameState2.eShorts);
        GameState2.fShortsB = syncShorts(GameState2.fShortsB);
        GameState2.eShort = (short) syncInt(GameState2.eShort);
        GameState2.fShort = (short) syncInt(GameState2.fShort);
        GameState2.gShort = (short) syncInt(GameState2.gShort);
        GameState2.hShort = (short) syncInt(GameState2.hShort);
        GameState2.eSIndex = syncInt(GameState2.eSIndex);
        GameState2.amBytes = syncBytes(GameState2.amBytes);
        GameState2.alValues = syncInts(GameState2.alValues);
        GameState2.eXIndex = syncInt(GameState2.eXIndex);
        GameState2.eYIndex = syncInt(GameState2.eYIndex);
        GameState2.eZIndex = syncInt(GameState2.eZIndex);
        GameState2.faIndex = syncInt(GameState2.faIndex);
        GameState2.fbIndex = syncInt(GameState2.fbIndex);
        GameState2.stepSizes = syncInts(GameState2.stepSizes);
        GameState2.isShown = syncFlag(GameState2.isShown);
        GameState2.isHint = syncFlag(GameState2.isHint);
        GameState2.fcIndex = syncInt(GameState2.fcIndex);
        GameState2.fdIndex = syncInt(GameState2.fdIndex);
        GameState2.gTable = syncShorts(GameState2.gTable);
        GameState2.statBytes = syncBytes2(GameState2.statBytes);
        GameState2.hFlag = (byte) syncInt(GameState2.hFlag);
        GameState2.feIndex = syncInt(GameState2.feIndex);
        GameState2.ffIndex = syncInt(GameState2.ffIndex);
        GameState2.historyBytes = syncBytes(GameState2.historyBytes);
        GameState2.aqData = syncBytes(GameState2.aqData);
        GameState2.fgIndex = syncInt(GameState2.fgIndex);
        GameState2.fhIndex = syncInt(GameState2.fhIndex);
        GameState2.fiIndex = syncInt(GameState2.fiIndex);
        GameState2.fjIndex = syncInt(GameState2.fjIndex);
        GameState2.iFlag = (byte) syncInt(GameState2.iFlag);
        GameState2.jFlag = (byte) syncInt(GameState2.jFlag);
        GameState2.kFlag = (byte) syncInt(GameState2.kFlag);
        GameState2.lFlag = (byte) syncInt(GameState2.lFlag);
        GameState2.mFlag = (byte) syncInt(GameState2.mFlag);
        GameState2.nFlag = (byte) syncInt(GameState2.nFlag);
        GameState2.isAuto = syncFlag(GameState2.isAuto);
        GameState2.isCleared = syncFlag(GameState2.isCleared);
        GameState2.isBuilt = syncFlag(GameState2.isBuilt);
        GameState2.kGrid = syncInts2(GameState2.kGrid);
        GameState2.lGrid = syncInts2(GameState2.lGrid);
        GameState2.isGathering = syncFlag(GameState2.isGathering);
        GameState2.isDrawn2 = syncFlag(GameState2.isDrawn2);
        GameState2.auData = syncBytes(GameState2.auData);
        GameState2.axData = syncBytes(GameState2.axData);
        GameState2.formationType = syncInt(GameState2.formationType);
        GameState2.oFlag = (byte) syncInt(GameState2.oFlag);
        GameState2.isDefeated = syncFlag(GameState2.isDefeated);
        GameState2.pulseOffset = syncInt(GameState2.pulseOffset);
        GameState2.isSolid = syncFlag(GameState2.isSolid);
    }

    private static int syncInt(int value) throws IOException {
        if (saveOut != null) {
            saveOut.writeInt(value);
            return value;
        }
        return saveIn.readInt();
    }

    private static boolean syncFlag(boolean value) throws IOException {
        if (saveOut != null) {
            saveOut.writeBoolean(value);
            return value;
        }
        return saveIn.readBoolean();
    }

    private static String syncString(String value) throws IOException {
        if (saveOut != null) {
            saveOut.writeUTF(value);
            return value;
        }
        return saveIn.readUTF();
    }

    /**
     * Write side of an array: 0 for null, 2 and the index for an array written before in this
     * pass, or 1, after which the caller writes the contents. Returns true when the contents
     * follow.
     */
    private static boolean writeHeader(Object array) throws IOException {
        if (array == null) {
            saveOut.writeByte(0);
            return false;
        }
        for (int i = 0; i < savedArrays.size(); i++) {
            if (savedArrays.elementAt(i) == array) {
                saveOut.writeByte(2);
                saveOut.writeShort(i);
                return false;
            }
        }
        saveOut.writeByte(1);
        savedArrays.addElement(array);
        return true;
    }

    /**
     * Registers a constant table in both directions without writing it, so that a field pointing
     * at it is read back pointing at it.
     */
    private static void keep(Object array) {
        savedArrays.addElement(array);
    }

    /**
     * A final array: its contents are written, and read back into the same array.
     */
    private static void syncFixed(byte[] array) throws IOException {
        savedArrays.addElement(array);
        if (saveOut != null) {
            saveOut.writeInt(array.length);
            saveOut.write(array);
            return;
        }
        int length = saveIn.readInt();
        byte[] data = new byte[length];
        saveIn.readFully(data);
        System.arraycopy(data, 0, array, 0, length < array.length ? length : array.length);
    }

    private static byte[] syncBytes(byte[] array) throws IOException {
        if (saveOut != null) {
            if (writeHeader(array)) {
                saveOut.writeInt(array.length);
                saveOut.write(array);
            }
            return array;
        }
        int tag = saveIn.readByte();
        if (tag == 0) {
            return null;
        }
        if (tag == 2) {
            return (byte[]) savedArrays.elementAt(saveIn.readShort());
        }
        byte[] read = new byte[saveIn.readInt()];
        savedArrays.addElement(read);
        saveIn.readFully(read);
        return read;
    }

    private static short[] syncShorts(short[] array) throws IOException {
        if (saveOut != null) {
            if (writeHeader(array)) {
                saveOut.writeInt(array.length);
                for (int i = 0; i < array.length; i++) {
                    saveOut.writeShort(array[i]);
                }
            }
            return array;
        }
        int tag = saveIn.readByte();
        if (tag == 0) {
            return null;
        }
        if (tag == 2) {
            return (short[]) savedArrays.elementAt(saveIn.readShort());
        }
        short[] read = new short[saveIn.readInt()];
        savedArrays.addElement(read);
        for (int i = 0; i < read.length; i++) {
            read[i] = saveIn.readShort();
        }
        return read;
    }

    private static int[] syncInts(int[] array) throws IOException {
        if (saveOut != null) {
            if (writeHeader(array)) {
                saveOut.writeInt(array.length);
                for (int i = 0; i < array.length; i++) {
                    saveOut.writeInt(array[i]);
                }
            }
            return array;
        }
        int tag = saveIn.readByte();
        if (tag == 0) {
            return null;
        }
        if (tag == 2) {
            return (int[]) savedArrays.elementAt(saveIn.readShort());
        }
        int[] read = new int[saveIn.readInt()];
        savedArrays.addElement(read);
        for (int i = 0; i < read.length; i++) {
            read[i] = saveIn.readInt();
        }
        return read;
    }

    private static byte[][] syncBytes2(byte[][] array) throws IOException {
        if (saveOut != null) {
            if (writeHeader(array)) {
                saveOut.writeInt(array.length);
                for (int i = 0; i < array.length; i++) {
                    syncBytes(array[i]);
                }
            }
            return array;
        }
        int tag = saveIn.readByte();
        if (tag == 0) {
            return null;
        }
        if (tag == 2) {
            return (byte[][]) savedArrays.elementAt(saveIn.readShort());
        }
        byte[][] read = new byte[saveIn.readInt()][];
        savedArrays.addElement(read);
        for (int i = 0; i < read.length; i++) {
            read[i] = syncBytes(null);
        }
        return read;
    }

    private static short[][] syncShorts2(short[][] array) throws IOException {
        if (saveOut != null) {
            if (writeHeader(array)) {
                saveOut.writeInt(array.length);
                for (int i = 0; i < array.length; i++) {
                    syncShorts(array[i]);
                }
            }
            return array;
        }
        int tag = saveIn.readByte();
        if (tag == 0) {
            return null;
        }
        if (tag == 2) {
            return (short[][]) savedArrays.elementAt(saveIn.readShort());
        }
        short[][] read = new short[saveIn.readInt()][];
        savedArrays.addElement(read);
        for (int i = 0; i < read.length; i++) {
            read[i] = syncShorts(null);
        }
        return read;
    }

    private static short[][][] syncShorts3(short[][][] array) throws IOException {
        if (saveOut != null) {
            if (writeHeader(array)) {
                saveOut.writeInt(array.length);
                for (int i = 0; i < array.length; i++) {
                    syncShorts2(array[i]);
                }
            }
            return array;
        }
        int tag = saveIn.readByte();
        if (tag == 0) {
            return null;
        }
        if (tag == 2) {
            return (short[][][]) savedArrays.elementAt(saveIn.readShort());
        }
        short[][][] read = new short[saveIn.readInt()][][];
        savedArrays.addElement(read);
        for (int i = 0; i < read.length; i++) {
            read[i] = syncShorts2(null);
        }
        return read;
    }

    private static int[][] syncInts2(int[][] array) throws IOException {
        if (saveOut != null) {
            if (writeHeader(array)) {
                saveOut.writeInt(array.length);
                for (int i = 0; i < array.length; i++) {
                    syncInts(array[i]);
                }
            }
            return array;
        }
        int tag = saveIn.readByte();
        if (tag == 0) {
            return null;
        }
        if (tag == 2) {
            return (int[][]) savedArrays.elementAt(saveIn.readShort());
        }
        int[][] read = new int[saveIn.readInt()][];
        savedArrays.addElement(read);
        for (int i = 0; i < read.length; i++) {
            read[i] = syncInts(null);
        }
        return read;
    }

    /**
     * The offers of the manager career (amBytes, 10 slots of 12 bytes; byte 2 is -1 for an empty
     * slot): the offering team's flag and name, the kind (string 502 + byte 11) and the price,
     * bytes 9-10 or, while those are -1, bytes 3-4. Up to five rows from scrollOffset2; on screen
     * 507 the row of activeIndex is marked. Hub 500 shows the same panel under its notice.
     */
    static void flushRecords() {
        GameScreens.drawBorderBox(20, 40, 280, 96);
        int row = 0;
        for (int slot = GameState2.scrollOffset2; slot < 10 && row < 5; slot++) {
            int offset = slot * 12;
            if (GameState2.amBytes[offset + 2] == -1) {
                continue;
            }
            int y = 58 + row * 18;
            int team = GameState2.amBytes[offset + 1] == -1 ? -1 : GameRenderer.readShortBE(GameState2.amBytes, offset);
            int price = GameRenderer.readShortBE(GameState2.amBytes, offset + 9);
            if (price == -1) {
                price = GameRenderer.readShortBE(GameState2.amBytes, offset + 3);
            }
            if (GameState2.screenId == 507 && slot == GameState2.activeIndex) {
                Car.uiSprites.model.drawPaletted(GameState2.screenGraphics, 78, 0, 24, y - 8, 0, 0);
            }
            if (team != -1) {
                GameState2.drawIcon(GameState2.screenGraphics, team, 34, y - 7);
            }
            GameState2.drawText(GameState2.screenGraphics, GameState2.getName(team), 54, y - 2, 2, 1, 0);
            GameState2.drawText(GameState2.screenGraphics, GameState2.getStringAt(502 + GameState2.amBytes[offset + 11]), 196, y - 2, 2, 2, 0);
            GameState2.drawText(GameState2.screenGraphics, portraitLabel(price), 290, y - 2, 2, 4, 0);
            row++;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Resources and strings
    // ---------------------------------------------------------------------------------------

    /**
     * Reads the named resource from the jar into buffer, from its start, until the buffer is full
     * or the resource ends. A missing resource leaves the buffer as it was.
     */
    static void readResource(String name, byte[] buffer) {
        InputStream stream = null;
        try {
            stream = name.getClass().getResourceAsStream(name);
            int total = 0;
            int read;
            while (total < buffer.length && (read = stream.read(buffer, total, buffer.length - total)) > 0) {
                total += read;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Boot step 1, once the string table is in: the number format of the amounts (portraitLabel)
     * follows the table's language. This build carries one table, whose amounts group thousands
     * with a comma, formatNumber's language 0.
     */
    static void loadStrings() {
        numberLanguage = 0;
    }

    // ---------------------------------------------------------------------------------------
    // Names
    // ---------------------------------------------------------------------------------------

    /**
     * A name of the database: length characters, one byte each, from the name block that follows
     * the player records (offset 2654 + 14 * player count, the count being the short at offset
     * 0), at nameId. Team records give the pair as bytes 0-1 and 2; player records give the id
     * and a length nibble, the id moved on by the first name's length for the second name.
     */
    static String buildName(int nameId, int length) {
        byte[] data = GameState2.dataBlob;
        if (data == null) {
            return "";
        }
        int offset = 2654 + 14 * (GameState2.cardShort & 0xffff) + (nameId & 0xffff);
        int count = length & 0xff;
        if (offset < 0 || offset + count > data.length) {
            return "";
        }
        char[] chars = new char[count];
        for (int i = 0; i < count; i++) {
            chars[i] = (char) (data[offset + i] & 0xff);
        }
        return new String(chars);
    }

    /**
     * An amount of money (the manager's budget on hub 500, a price on 515) with its thousands
     * grouped; the currency icon is drawn beside it by the caller.
     */
    static String portraitLabel(int amount) {
        return GameState2.formatNumber(amount, numberLanguage);
    }

    // ---------------------------------------------------------------------------------------
    // Lists and ids
    // ---------------------------------------------------------------------------------------

    /**
     * One home-kit colour of a team, the high nibble of byte 6 + part of its 12-byte record at
     * 206: part 0, 1 and 2 are the kit's colours and 3 the accent, as GameRenderer.mChain
     * passes them to the kit palette.
     */
    static int getCellNibble(int team, int part) {
        return (GameState2.dataBlob[206 + team * 12 + 6 + part] & 0xff) >> 4;
    }

    /** A random number from 0 to bound - 1. */
    static int randomBelow(int bound) {
        return GameRenderer.randomRange(0, bound - 1);
    }

    /**
     * Player career, after the player moved to the club gridCounts[0]: the index of his club in
     * each of the four competition lists of the season (bShorts, dShorts, eShorts, fShortsB with
     * eShort, fShort, gShort, hShort) is looked up again. A list without the new club keeps its
     * index.
     */
    static void refreshIds() {
        int club = GameState2.gridCounts[0];
        GameState2.eShort = (short) indexIn(GameState2.bShorts, club, GameState2.eShort);
        GameState2.fShort = (short) indexIn(GameState2.dShorts, club, GameState2.fShort);
        GameState2.gShort = (short) indexIn(GameState2.eShorts, club, GameState2.gShort);
        GameState2.hShort = (short) indexIn(GameState2.fShortsB, club, GameState2.hShort);
    }

    private static int indexIn(short[] ids, int id, int otherwise) {
        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] == id) {
                    return i;
                }
            }
        }
        return otherwise;
    }

    /**
     * Screen 103, placing the teams of a competition (activeCards, one team id per slot, -1 for
     * a free slot): team goes to slot. A team already placed elsewhere changes places with the
     * team in slot. The player's slot (eaIndex) follows his team: a team placed for the first
     * time is the player's pick.
     */
    static void assignSlot(short team, short slot) {
        short[] roster = GameState2.activeCards;
        int from = -1;
        for (int i = 0; i < roster.length; i++) {
            if (roster[i] == team) {
                from = i;
                break;
            }
        }
        short displaced = roster[slot];
        roster[slot] = team;
        if (from != -1 && from != slot) {
            roster[from] = displaced;
        }
        if (from == -1 || from == GameState2.eaIndex) {
            GameState2.eaIndex = slot;
        } else if (slot == GameState2.eaIndex) {
            GameState2.eaIndex = from;
        }
    }

    /**
     * Leagues (129, 138), before New or Continue: the league tables get arrays of their own
     * (standings rows, points, goals for and against), so that they no longer share the arrays a
     * manager career pointed them at.
     */
    static void allocateBuffers() {
        GameState2.cardTiles = new byte[58][8];
        GameState2.mShorts = new short[32];
        GameState2.nShorts = new short[32];
        GameState2.shortTableC = new short[32];
    }

    /**
     * Line-up of the custom team 204 (51, 503): the number of its players, as loaded into side 0.
     */
    static int getOptionCount() {
        return GameState2.cardCounts[0];
    }

    // ---------------------------------------------------------------------------------------
    // Stat formulas
    // ---------------------------------------------------------------------------------------
    // The derived stats of a player from the six stats the database gives (0, 1, 2, 7, 10, 12,
    // each 50 to 95) and the ones derived before. mode is the player's modifier (the body type of
    // a created player, playerModifier for a squad): mode 0 weighs the stats one way, any other
    // mode another. Each weighting sums to 10, and +5 rounds the tenth. Stats 14 to 20 are the
    // ones GameRenderer.computeRow writes inline. Every result is kept within 0..99, the range of
    // a stat.

    private static int stat(int value) {
        return value < 0 ? 0 : (value > 99 ? 99 : value);
    }

    static int calcStat3(int s2, int s0, int s9) {
        return stat((s2 * 5 + s0 * 3 + s9 * 2 + 5) / 10);
    }

    static int calcStat4(int s2, int s0, int s1) {
        return stat((s2 * 6 + s0 * 2 + s1 * 2 + 5) / 10);
    }

    static int calcStat5(int s0, int s2, int s10, int mode) {
        return stat(mode == 0 ? (s0 * 4 + s2 * 3 + s10 * 3 + 5) / 10 : (s0 * 3 + s2 * 4 + s10 * 3 + 5) / 10);
    }

    static int calcStat6(int s10, int s0, int s1, int mode) {
        return stat(mode == 0 ? (s10 * 6 + s0 * 2 + s1 * 2 + 5) / 10 : (s10 * 5 + s0 * 3 + s1 * 2 + 5) / 10);
    }

    static int calcStat8(int s7, int s9, int mode) {
        return stat(mode == 0 ? (s7 * 7 + s9 * 3 + 5) / 10 : (s7 * 6 + s9 * 4 + 5) / 10);
    }

    static int calcStat9(int s7, int s0, int s1, int mode) {
        return stat(mode == 0 ? (s7 * 6 + s0 * 2 + s1 * 2 + 5) / 10 : (s7 * 5 + s0 * 3 + s1 * 2 + 5) / 10);
    }

    static int calcStat11(int s10, int s12, int mode) {
        return stat(mode == 0 ? (s10 * 6 + s12 * 4 + 5) / 10 : (s10 * 5 + s12 * 5 + 5) / 10);
    }

    static int calcStat13(int s12, int s10, int s7, int mode) {
        return stat(mode == 0 ? (s12 * 6 + s10 * 3 + s7 + 5) / 10 : (s12 * 5 + s10 * 3 + s7 * 2 + 5) / 10);
    }

    // As computeRow's stat14: which of stats 0 and 1 is higher picks the weighting.
    static int calcStat14(int s0, int s1, int s4, int s7, int s10, int s13) {
        return stat(s0 > s1 ? (s4 * 5 + s7 * 6 + s13 * 3 + s10 * 4 - s0 * 8 + 5) / 10 : (s4 * 5 + s7 * 6 + s13 * 3 - 2 * s10 - 2 * s1 + 5) / 10);
    }

    // As computeRow's stat15.
    static int calcStat15(int s10, int s7) {
        return stat((s10 * 2) / 3 + s7 / 3);
    }

    // As computeRow's stat16: mode 0 halves it.
    static int calcStat16(int mode, int s1, int s7) {
        return stat(mode == 0 ? ((s1 * 2) / 3 + s7 / 3) / 2 : (2 * s1) / 3 + s7 / 3);
    }

    // As computeRow's stat17, the weighting without stat 9 (its callers pass no stat 9).
    static int calcStat17(int s0, int s1, int s5, int s3, int s4, int s13, int s10, int s7) {
        return stat(s0 > s1 ? (s5 * 2 + s3 * 4 + s4 * 8 - s13 * 4 + 5) / 10 : (s13 * 10 + s1 * 4 + s10 * 4 - s7 * 8 + 5) / 10);
    }

    // As computeRow's stat18, unhalved (its callers pass no mode).
    static int calcStat18(int s1, int s7, int s9) {
        return stat(s1 / 2 + s7 / 3 + s9 / 6);
    }

    // As computeRow's stat19, over 10 (its callers pass no mode).
    static int calcStat19(int s1, int s7, int s9) {
        return stat((s1 * 6 + s9 * 6 - s7 * 2 + 5) / 10);
    }

    // As computeRow's stat20, over 10 (its callers pass no mode).
    static int calcStat20(int s0, int s7, int s9) {
        return stat((s0 * 2 + s9 * 4 + s7 * 4 + 5) / 10);
    }

    /*
     * GameActions, part 2: competitions, careers and the helpers the menu screens call. Every value
     * lives in GameState2's static fields; this part only adds the routines.
     *
     * The competition state, shared by cups, leagues, the 121-match mode, the careers and the custom
     * tournament:
     *   activeCards[slot]   team id in each competition slot (-1 for an empty slot)
     *   cardTiles[slot][8]  per slot: 0 rating, 1 points (-1 = side did not play), 2 wins, 3 draws,
     *                       4 losses, 5..6 goal difference (signed short, high byte first; a
     *                       two-legged tie zeroes it before the first leg, so it then holds the
     *                       aggregate), 7 goals scored
     *   mShorts[32]         knockout bracket: slots of round k from KO_OFFSETS[k], winner at 30
     *   qShorts[121]        fixtures of the round shown on 115/116: home slot, away slot, home goals,
     *                       away goals; -1 ends the list
     *   dYIndex             round or stage, eaIndex the player's slot, gridCounts[1] the opponent's
     *   fastMode            the player's side is out of the competition
     * The match just played is read as BattleEngine.currentArmy (team 0, the player's side)
     * against BattleEngine.active, their goals in actionCount.
     */

    /** First bracket entry of each knockout round: last 16, quarter, semi, final, winner. */
    public static final int[] KO_OFFSETS = {0, 16, 24, 28, 30};
    /** Entries of a knockout round by 7 - round: final 2, semi 4, quarter 8, last 16 16. */
    public static final int[] KO_SIZES = {1, 2, 4, 8, 16};

    // ------------------------------------------------------------------ shared helpers

    /** A team's strength 0..99, from the mean of its six base stats. */
    static int teamRating(int team) {
        if (team < 0 || team >= 204) {
            return 70;
        }
        int r = GameRenderer.sumBaseStats(team) / 6;
        return r <= 0 ? 70 : r;
    }

    static short readDiff(int slot) {
        return (short) (((GameState2.cardTiles[slot][5] & 0xff) << 8) | (GameState2.cardTiles[slot][6] & 0xff));
    }

    static void addDiff(int slot, int delta) {
        int d = readDiff(slot) + delta;
        GameState2.cardTiles[slot][5] = (byte) ((d & 0xff00) >> 8);
        GameState2.cardTiles[slot][6] = (byte) (d & 0xff);
    }

    /** Empties the fixture list of the round. */
    static void clearFixtures() {
        for (int i = 0; i < GameState2.qShorts.length; i++) {
            GameState2.qShorts[i] = -1;
        }
    }

    static int fixtureCount() {
        int n = 0;
        while ((n << 2) < GameState2.qShorts.length && GameState2.qShorts[n << 2] != -1) {
            n++;
        }
        return n;
    }

    /** Adds a fixture without a result (116 preview). */
    static void addFixture(int home, int away) {
        int n = fixtureCount();
        if ((n << 2) + 3 >= GameState2.qShorts.length) {
            return;
        }
        GameState2.qShorts[n << 2] = (short) home;
        GameState2.qShorts[(n << 2) + 1] = (short) away;
        GameState2.qShorts[(n << 2) + 2] = 0;
        GameState2.qShorts[(n << 2) + 3] = 0;
        if ((n << 2) + 4 < GameState2.qShorts.length) {
            GameState2.qShorts[(n << 2) + 4] = -1;
        }
    }

    /**
     * Plays home against away: the player's match takes the score just played, the others are
     * computed from the two ratings. The result goes into the fixture list and both table rows.
     * Returns 3, 2 or 1 for a home win, draw or loss.
     */
    static int playFixture(int home, int away, boolean knockout) {
        int hg;
        int ag;
        if (home == GameState2.eaIndex || away == GameState2.eaIndex) {
            int mine = BattleEngine.currentArmy.actionCount;
            int theirs = BattleEngine.active.actionCount;
            hg = home == GameState2.eaIndex ? mine : theirs;
            ag = home == GameState2.eaIndex ? theirs : mine;
        } else {
            // The favourite scores a third of the rating gap above the average (at least 1) plus
            // noise in -2..2; the other side 0..2. A knockout draw goes to the favourite.
            int ra = GameState2.cardTiles[home][0];
            int rb = GameState2.cardTiles[away][0];
            int avg = (ra + rb) / 2;
            int delta = ((ra >= rb ? ra : rb) - avg) / 3;
            if (delta == 0) {
                delta = 1;
            }
            int fav = delta + GameRenderer.randomRange(-2, 2);
            if (fav < 0) {
                fav = 0;
            }
            int other = GameRenderer.randomRange(0, 2);
            if (knockout && fav == other) {
                fav++;
            }
            hg = ra >= rb ? fav : other;
            ag = ra >= rb ? other : fav;
        }
        recordResult(home, away, hg, ag);
        return hg > ag ? 3 : hg == ag ? 2 : 1;
    }

    /** Writes one result into the fixture list and the two table rows. */
    static void recordResult(int home, int away, int hg, int ag) {
        int n = fixtureCount();
        for (int i = 0; i < n; i++) {
            if (GameState2.qShorts[i << 2] == home && GameState2.qShorts[(i << 2) + 1] == away) {
                n = i;
                break;
            }
        }
        if ((n << 2) + 3 < GameState2.qShorts.length) {
            GameState2.qShorts[n << 2] = (short) home;
            GameState2.qShorts[(n << 2) + 1] = (short) away;
            GameState2.qShorts[(n << 2) + 2] = (short) hg;
            GameState2.qShorts[(n << 2) + 3] = (short) ag;
            if ((n << 2) + 4 < GameState2.qShorts.length && GameState2.qShorts[(n << 2) + 4] != -1
                    && n == fixtureCount() - 1) {
                GameState2.qShorts[(n << 2) + 4] = -1;
            }
        }
        byte[] h = GameState2.cardTiles[home];
        byte[] a = GameState2.cardTiles[away];
        if (hg > ag) {
            h[2]++;
            a[4]++;
            h[1] += 3;
        } else if (hg == ag) {
            h[3]++;
            a[3]++;
            h[1]++;
            a[1]++;
        } else {
            h[4]++;
            a[2]++;
            a[1] += 3;
        }
        addDiff(home, hg - ag);
        addDiff(away, ag - hg);
        h[7] += hg;
        a[7] += ag;
    }

    /** True when slot a ranks above slot b: points, goal difference, goals, then rating. */
    static boolean ranksAbove(int a, int b) {
        byte[] x = GameState2.cardTiles[a];
        byte[] y = GameState2.cardTiles[b];
        if (x[1] != y[1]) {
            return x[1] > y[1];
        }
        if (readDiff(a) != readDiff(b)) {
            return readDiff(a) > readDiff(b);
        }
        if (x[7] != y[7]) {
            return x[7] > y[7];
        }
        return x[0] > y[0];
    }

    /** The count slots from first, best first. */
    static int[] rankSlots(int first, int count) {
        int[] order = new int[count];
        for (int i = 0; i < count; i++) {
            order[i] = first + i;
        }
        for (int i = 0; i < count; i++) {
            for (int j = i + 1; j < count; j++) {
                if (ranksAbove(order[j], order[i])) {
                    int t = order[i];
                    order[i] = order[j];
                    order[j] = t;
                }
            }
        }
        return order;
    }

    /**
     * Round robin by the circle method over n slots from first: match i of round r (0..n-2;
     * rounds from n-1 on are the return legs). Returns the home slot in [0] and the away slot in
     * [1]; an odd n has a rest, given as -1.
     */
    static int[] pairing(int first, int n, int r, int i) {
        int size = (n & 1) == 0 ? n : n + 1;
        int rounds = size - 1;
        boolean back = (r / rounds) % 2 == 1;
        r %= rounds;
        int[] pos = new int[size];
        pos[0] = 0;
        for (int k = 1; k < size; k++) {
            pos[k] = 1 + (k - 1 + r) % rounds;
        }
        int a = pos[i];
        int b = pos[size - 1 - i];
        int[] pair = new int[2];
        boolean swap = ((r + i) & 1) == 1 ^ back;
        pair[0] = a >= n ? -1 : first + a;
        pair[1] = b >= n ? -1 : first + b;
        if (swap) {
            int t = pair[0];
            pair[0] = pair[1];
            pair[1] = t;
        }
        return pair;
    }

    /** Group of four, rounds 0..2: 0 plays 1, then 2, then 3 (GameController 111). */
    static int groupOpponent(int slot, int r) {
        if (r % 3 == 0) {
            return slot + ((slot % 2) == 0 ? 1 : -1);
        } else if (r % 3 == 1) {
            return ((slot % 4) / 2) == 0 ? slot + 2 : slot - 2;
        }
        return (slot >> 2 << 2) + 3 - (slot % 4);
    }

    /** Resets the table rows of count slots and sets each rating from the slot's team. */
    static void resetTable(int count) {
        if (GameState2.cardTiles == null || GameState2.cardTiles.length < count) {
            GameState2.cardTiles = new byte[count < 58 ? 58 : count][8];
        }
        for (int s = 0; s < GameState2.cardTiles.length; s++) {
            for (int k = 0; k < 8; k++) {
                GameState2.cardTiles[s][k] = 0;
            }
            if (s < count && s < GameState2.activeCards.length && GameState2.activeCards[s] != -1) {
                GameState2.cardTiles[s][0] = (byte) teamRating(GameState2.activeCards[s]);
            }
        }
    }

    static void resetBracket() {
        if (GameState2.mShorts == null) {
            GameState2.mShorts = new short[32];
        }
        for (int i = 0; i < GameState2.mShorts.length; i++) {
            GameState2.mShorts[i] = -1;
        }
    }

    /** Whether team is already placed in one of the first count slots. */
    static boolean inRoster(int team, int count) {
        for (int i = 0; i < count; i++) {
            if (GameState2.activeCards[i] == team) {
                return true;
            }
        }
        return false;
    }

    /** A random team of the grid block between minCol and cameraY2, not yet in the slots. */
    static short drawTeam(int count) {
        int tries = 0;
        while (tries++ < 400) {
            int col = GameRenderer.randomRange(GameState2.minCol, GameState2.cameraY2);
            int row = GameRenderer.randomRange(0, GameState2.tileMap.length - 1);
            if (col < 0 || col >= GameState2.tileMap[row].length) {
                continue;
            }
            short id = GameState2.tileMap[row][col];
            if (id != -1 && id != 204 && !inRoster(id, count)) {
                return id;
            }
        }
        // Past the block, a club block draws on from the first club (83), the others from team 0.
        for (short id = (short) (GameState2.minCol < 32 ? 0 : 83); id < 204; id++) {
            if (!inRoster(id, count)) {
                return id;
            }
        }
        return -1;
    }

    /**
     * The knockout of one round: the pairs of the round's bracket block are played and each
     * winner moves to the next block. With two legs, the first leg only counts, and the second
     * decides on the aggregate. The player's side going out sets fastMode.
     */
    static void playKnockout(int k, boolean twoLegs, boolean secondLeg) {
        int off = KO_OFFSETS[k];
        int pairs = (KO_OFFSETS[k + 1] - off) >> 1;
        for (int i = 0; i < pairs; i++) {
            int a = GameState2.mShorts[off + 2 * i];
            int b = GameState2.mShorts[off + 2 * i + 1];
            if (a == -1 || b == -1) {
                GameState2.mShorts[KO_OFFSETS[k + 1] + i] = (short) (a == -1 ? b : a);
                continue;
            }
            if (twoLegs && !secondLeg) {
                // The aggregate of a two-legged tie starts from zero.
                GameState2.cardTiles[a][5] = GameState2.cardTiles[a][6] = 0;
                GameState2.cardTiles[b][5] = GameState2.cardTiles[b][6] = 0;
            }
            int home = secondLeg ? b : a;
            int away = secondLeg ? a : b;
            int res = playFixture(home, away, !twoLegs);
            if (twoLegs && !secondLeg) {
                continue;
            }
            int winner;
            if (twoLegs) {
                int agg = readDiff(a);
                winner = agg > 0 ? a : agg < 0 ? b : (GameRenderer.randomRange(0, 1) == 0 ? a : b);
            } else if (res == 2) {
                // A draw of the player's match is settled by a shoot-out.
                winner = GameRenderer.randomRange(0, 1) == 0 ? home : away;
            } else {
                winner = res == 3 ? home : away;
            }
            GameState2.mShorts[KO_OFFSETS[k + 1] + i] = (short) winner;
            if ((a == GameState2.eaIndex || b == GameState2.eaIndex) && winner != GameState2.eaIndex) {
                GameState2.fastMode = true;
            }
        }
    }

    /** Fills the first knockout block from the group tables: each winner meets the next group's runner-up. */
    static void drawKnockout(int groups, int perGroup, int k) {
        int off = KO_OFFSETS[k];
        boolean in = false;
        for (int g = 0; g < groups; g += 2) {
            int[] first = rankSlots(g * perGroup, perGroup);
            int[] second = rankSlots((g + 1) * perGroup, perGroup);
            GameState2.mShorts[off + 2 * g] = (short) first[0];
            GameState2.mShorts[off + 2 * g + 1] = (short) second[1];
            GameState2.mShorts[off + 2 * g + 2] = (short) second[0];
            GameState2.mShorts[off + 2 * g + 3] = (short) first[1];
            for (int q = 0; q < 2; q++) {
                if (first[q] == GameState2.eaIndex || second[q] == GameState2.eaIndex) {
                    in = true;
                }
            }
        }
        if (!in) {
            GameState2.fastMode = true;
        }
    }

    /** The knockout round of bracket block k that slot plays in, and its opponent (-1 if out). */
    static int bracketOpponent(int k, int slot) {
        int off = KO_OFFSETS[k];
        int size = KO_OFFSETS[k + 1] - off;
        for (int i = 0; i < size; i++) {
            if (GameState2.mShorts[off + i] == slot) {
                return GameState2.mShorts[off + i + ((i % 2) == 0 ? 1 : -1)];
            }
        }
        return -1;
    }

    // ------------------------------------------------------------------ cups and knock-outs

    /**
     * Cup result (106, gameMode 1) and knockout result of the custom tournament (gameMode 8):
     * plays the round, the player's match with its score and the others computed, and moves the
     * winners on. The group stage of a cup ends with the knockout draw after its last group round.
     */
    public static void addPrize() {
        clearFixtures();
        int groups = GameState2.pageSize >> 2;
        if (GameState2.gameMode2 == 8) {
            int k = challengeKnockoutRound();
            if (k >= 0 && k < 4) {
                boolean twoLegs = k < 3;
                playKnockout(k, twoLegs, twoLegs && ((GameState2.dYIndex - challengeStageLimit() - 2) & 1) == 1);
            }
            // The hub counts seven knock-out stages (L + 2 to L + 8); a bracket that starts at the
            // quarter-finals plays its final two stages early, and the hub's next stage ends.
            if (k == 3) {
                GameState2.dYIndex = challengeStageLimit() + 8;
            }
            return;
        }
        if (GameState2.dYIndex < 3) {
            for (int s = 0; s < groups << 2; s++) {
                int o = groupOpponent(s, GameState2.dYIndex);
                if (s < o) {
                    if (GameState2.needsRefresh) {
                        playFixture(o, s, false);
                    } else {
                        playFixture(s, o, false);
                    }
                }
            }
            // Two legs run 0, 1, 2, 2r, 1r, 0r: the last group match is 0r.
            if (GameState2.lastAction != 3 ? GameState2.dYIndex == 2 : GameState2.dYIndex == 0 && GameState2.needsRefresh) {
                resetBracket();
                drawKnockout(groups, 4, GameState2.modeSubtype == 1 ? 1 : 0);
            }
        } else if (GameState2.dYIndex < 7) {
            boolean twoLegs = GameState2.lastAction == 3 && GameState2.dYIndex < 6;
            playKnockout(GameState2.dYIndex - 3, twoLegs, twoLegs && GameState2.needsRefresh);
        }
    }

    /** The same for gameMode 4: groups of eight over fourteen rounds, then knock-outs. */
    public static void addAdventurePrize() {
        clearFixtures();
        int r = GameState2.dYIndex;
        if (r < 14) {
            int groups = GameState2.pageSize >> 3;
            for (int g = 0; g < groups; g++) {
                for (int i = 0; i < 4; i++) {
                    int[] p = pairing(g << 3, 8, r, i);
                    if (p[0] != -1 && p[1] != -1 && GameState2.activeCards[p[0]] != -1 && GameState2.activeCards[p[1]] != -1) {
                        playFixture(p[0], p[1], false);
                    }
                }
            }
            if (r == 13) {
                resetBracket();
                drawKnockout(groups & ~1, 8, 0);
            }
        } else if (r >= 18 && r < 22) {
            playKnockout(r - 18, false, false);
        }
    }

    /** Cup (114 → 116): the fixtures of the coming round, and the player's opponent. */
    public static void pickBlitzOpponent() {
        clearFixtures();
        int r = GameState2.dYIndex;
        if (r < 3) {
            for (int s = 0; s < GameState2.pageSize; s++) {
                int o = groupOpponent(s, r);
                if (s < o) {
                    if (GameState2.needsRefresh) {
                        addFixture(o, s);
                    } else {
                        addFixture(s, o);
                    }
                }
            }
            GameState2.gridCounts[1] = groupOpponent(GameState2.eaIndex, r);
        } else if (r < 7) {
            int k = r - 3;
            for (int i = KO_OFFSETS[k]; i < KO_OFFSETS[k + 1]; i += 2) {
                if (GameState2.needsRefresh) {
                    addFixture(GameState2.mShorts[i + 1], GameState2.mShorts[i]);
                } else {
                    addFixture(GameState2.mShorts[i], GameState2.mShorts[i + 1]);
                }
            }
            GameState2.gridCounts[1] = bracketOpponent(k, GameState2.eaIndex);
        }
        loadOpponent();
    }

    /** gameMode 4: the same as pickBlitzOpponent over groups of eight. */
    public static void pickAdventureOpponent() {
        clearFixtures();
        int r = GameState2.dYIndex;
        GameState2.gridCounts[1] = -1;
        if (r < 14) {
            for (int g = 0; g < GameState2.pageSize >> 3; g++) {
                for (int i = 0; i < 4; i++) {
                    int[] p = pairing(g << 3, 8, r, i);
                    if (p[0] == -1 || p[1] == -1) {
                        continue;
                    }
                    addFixture(p[0], p[1]);
                    if (p[0] == GameState2.eaIndex) {
                        GameState2.gridCounts[1] = p[1];
                    } else if (p[1] == GameState2.eaIndex) {
                        GameState2.gridCounts[1] = p[0];
                    }
                }
            }
        } else if (r >= 18 && r < 22) {
            int k = r - 18;
            for (int i = KO_OFFSETS[k]; i < KO_OFFSETS[k + 1]; i += 2) {
                addFixture(GameState2.mShorts[i], GameState2.mShorts[i + 1]);
            }
            GameState2.gridCounts[1] = bracketOpponent(k, GameState2.eaIndex);
        }
        loadOpponent();
    }

    /** Loads the opponent's team into side 1; isHeavy tells whether the player is listed at home. */
    static void loadOpponent() {
        GameState2.isHeavy = true;
        for (int i = 0; i < fixtureCount(); i++) {
            if (GameState2.qShorts[(i << 2) + 1] == GameState2.eaIndex) {
                GameState2.isHeavy = false;
            }
        }
        if (GameState2.gridCounts[1] != -1 && GameState2.activeCards[GameState2.gridCounts[1]] != -1) {
            GameRenderer.mChain(1, GameState2.activeCards[GameState2.gridCounts[1]], 0);
        }
    }

    /** League page (114, gameMode 2): the view changed division, so the table restarts at its top row. */
    public static void refreshBracketPage() {
        GameState2.cursorCount = 0;
        GameState2.changed = true;
    }

    /**
     * Trophy (113): the competition's trophy goes into the cabinet (the winner's team in the
     * competition's entry) and the stage is reset so Continue starts a new one.
     */
    public static void awardTrophy() {
        int entry = trophyEntry();
        int team = GameState2.gameMode2 == 5 ? GameState2.activeBase
                : GameState2.eaIndex >= 0 && GameState2.eaIndex < GameState2.activeCards.length
                ? GameState2.activeCards[GameState2.eaIndex] : -1;
        // Cabinet entry (125): byte 0 is 1 once won, bytes 1..2 the winner's team, low byte first.
        if (entry >= 0 && team >= 0) {
            GameState2.slotColumns[entry * 3] = 1;
            GameState2.slotColumns[entry * 3 + 1] = (byte) team;
            GameState2.slotColumns[entry * 3 + 2] = (byte) (team >> 8);
        }
        GameState2.fastMode = false;
        GameState2.needsRefresh = false;
    }

    /**
     * The trophy cabinet entry of the competition being played (125: 0..3 titles 73..76, 4..8
     * the levels 901..905, 9 the special cup 61, 10 the custom tournament 60).
     */
    static int trophyEntry() {
        switch (GameState2.lastAction) {
            case 1:
                return GameState2.saveEnabled ? 9 : 0;
            case 2:
            case 3:
            case 4:
                return GameState2.lastAction - 1;
            case 5:
                return 4 + GameState2.selectedMode;
            case 11:
                return 10;
            default:
                return -1;
        }
    }

    /** Trophy text (113): the challenger shown after a cup is the best side the player did not meet. */
    public static void showChallenger() {
        int best = -1;
        for (int s = 0; s < GameState2.pageSize; s++) {
            if (s != GameState2.eaIndex && GameState2.activeCards[s] != -1
                    && (best == -1 || GameState2.cardTiles[s][0] > GameState2.cardTiles[best][0])) {
                best = s;
            }
        }
        GameState2.gridCounts[1] = best;
        if (best != -1) {
            GameRenderer.mChain(1, GameState2.activeCards[best], 0);
        }
    }

    // ------------------------------------------------------------------ leagues

    /** Boot (loader step): no league is in progress until one is started or continued. */
    public static void initLeague() {
        GameState2.dYIndex = 0;
        GameState2.fastMode = false;
        GameState2.needsRefresh = false;
        GameState2.eaIndex = 0;
        GameState2.recordCount = 0;
        resetBracket();
        clearFixtures();
    }

    /** Slots of the player's division and their count: two divisions of 16 for lastAction 4. */
    static int divisionStart() {
        if (GameState2.lastAction == 5) {
            return 0;
        }
        return GameState2.eaIndex < (GameState2.pageSize >> 1) ? 0 : GameState2.pageSize >> 1;
    }

    static int divisionSize() {
        if (GameState2.lastAction == 5) {
            return GameState2.afValues[GameState2.selectedMode];
        }
        return GameState2.pageSize >> 1;
    }

    /** League 114 → 116 (lastAction 4): the fixtures of round dYIndex and the opponent. */
    public static void pickClubOpponent() {
        clearFixtures();
        GameState2.gridCounts[1] = -1;
        for (int d = 0; d < 2; d++) {
            int first = d * (GameState2.pageSize >> 1);
            int n = GameState2.pageSize >> 1;
            leaguePairs(first, n, GameState2.dYIndex, false);
        }
        loadOpponent();
    }

    /** League 114 → 116 (lastAction 5): the same over the level's single double round robin. */
    public static void pickTeamOpponent() {
        clearFixtures();
        GameState2.gridCounts[1] = -1;
        leaguePairs(0, divisionSize(), GameState2.dYIndex, false);
        loadOpponent();
    }

    /** Lists (or plays) the pairs of round r among n slots from first. */
    static void leaguePairs(int first, int n, int r, boolean play) {
        int matches = (n + 1) >> 1;
        for (int i = 0; i < matches; i++) {
            int[] p = pairing(first, n, r, i);
            if (p[0] == -1 || p[1] == -1) {
                continue;
            }
            boolean mine = p[0] == GameState2.eaIndex || p[1] == GameState2.eaIndex;
            if (!play) {
                addFixture(p[0], p[1]);
                if (mine) {
                    GameState2.gridCounts[1] = p[0] == GameState2.eaIndex ? p[1] : p[0];
                }
            } else if (!mine) {
                playFixture(p[0], p[1], false);
            }
        }
    }

    /** 106, league (lastAction 4), round already advanced: the player's match goes into the table. */
    public static void advanceClubRound() {
        clearFixtures();
        if (GameState2.gridCounts[1] != -1) {
            int r = GameState2.dYIndex - 1;
            int[] p = myPair(divisionStart(), divisionSize(), r);
            if (p != null) {
                playFixture(p[0], p[1], false);
            }
        }
    }

    /** 106 and byes on 116 (lastAction 5): the same for the level's league. */
    public static void advanceTeamRound() {
        clearFixtures();
        if (GameState2.gridCounts[1] != -1) {
            int[] p = myPair(0, divisionSize(), GameState2.dYIndex - 1);
            if (p != null) {
                playFixture(p[0], p[1], false);
            }
        }
    }

    static int[] myPair(int first, int n, int r) {
        for (int i = 0; i < (n + 1) >> 1; i++) {
            int[] p = pairing(first, n, r, i);
            if (p[0] == GameState2.eaIndex || p[1] == GameState2.eaIndex) {
                return p[0] == -1 || p[1] == -1 ? null : p;
            }
        }
        return null;
    }

    /**
     * 122 (lastAction 4): the other matches of the last round are computed. At the end of the
     * season both divisions are ranked into yCoords (division 1 in 0..15, division 2 in 16..31)
     * and eyIndex is the player's place, which the seed swap 14/15 ↔ 16/17 reads.
     */
    public static void finishClubRound() {
        int half = GameState2.pageSize >> 1;
        // The season's last round is half - 2; the call at dYIndex == half only ranks.
        if (GameState2.dYIndex > 0 && GameState2.dYIndex < half) {
            leaguePairs(0, half, GameState2.dYIndex - 1, true);
            leaguePairs(half, half, GameState2.dYIndex - 1, true);
        }
        if (GameState2.dYIndex >= half) {
            int[] one = rankSlots(0, half);
            int[] two = rankSlots(half, half);
            if (GameState2.yCoords == null || GameState2.yCoords.length < GameState2.pageSize) {
                GameState2.yCoords = new int[GameState2.pageSize < 32 ? 32 : GameState2.pageSize];
            }
            for (int i = 0; i < half; i++) {
                GameState2.yCoords[i] = one[i];
                GameState2.yCoords[half + i] = two[i];
            }
            for (int i = 0; i < GameState2.pageSize; i++) {
                if (GameState2.yCoords[i] == GameState2.eaIndex) {
                    GameState2.eyIndex = i;
                }
            }
            resetTable(GameState2.pageSize);
        }
    }

    /** 122 (lastAction 5): the same for the level's league; eyIndex is the final place. */
    public static void finishTeamRound() {
        int n = divisionSize();
        if (GameState2.dYIndex > 0 && GameState2.dYIndex - 1 < (n - 1) << 1) {
            leaguePairs(0, n, GameState2.dYIndex - 1, true);
        }
        if (GameState2.dYIndex >= ((n - 1) << 1) + 1) {
            int[] order = rankSlots(0, n);
            if (GameState2.yCoords == null || GameState2.yCoords.length < n) {
                GameState2.yCoords = new int[n < 32 ? 32 : n];
            }
            for (int i = 0; i < n; i++) {
                GameState2.yCoords[i] = order[i];
                if (order[i] == GameState2.eaIndex) {
                    GameState2.eyIndex = i;
                }
            }
            resetTable(n);
        }
    }

    /** Season end: the player's reserves lose a point of form for the new season. */
    public static void lowerSubstituteStats() {
        for (int s = 0; s < GameState2.pageSize && s < GameState2.activeCards.length; s++) {
            if (GameState2.activeCards[s] != -1) {
                GameState2.cardTiles[s][0] = (byte) teamRating(GameState2.activeCards[s]);
            }
        }
    }

    // ------------------------------------------------------------------ roster set-up

    /**
     * Competition set-up (103 confirm, 102 for lastAction 3/5): pageSize slots. Without fill the
     * draw starts empty and the chosen team (gridCounts[0]) takes a random slot; with fill the
     * slots already placed stay. Empty slots get random teams of the grid block, and the table,
     * bracket and round restart.
     */
    public static void setupRoster(boolean fill, int size) {
        GameState2.pageSize = size;
        if (GameState2.activeCards == null || GameState2.activeCards.length < size) {
            short[] cards = new short[size < 121 ? 121 : size];
            for (int i = 0; i < cards.length; i++) {
                cards[i] = -1;
            }
            GameState2.activeCards = cards;
        }
        if (!fill) {
            short team = (short) GameState2.gridCounts[0];
            for (int i = 0; i < size; i++) {
                GameState2.activeCards[i] = -1;
            }
            GameState2.eaIndex = GameRenderer.randomRange(0, size - 1);
            GameState2.activeCards[GameState2.eaIndex] = team;
            GameState2.gridCounts[0] = GameState2.eaIndex;
        }
        for (int i = 0; i < size; i++) {
            // The team picked on 103 sits in the slot fire gave it and in the random slot (eaIndex)
            // that the confirm gave it: the first place is drawn again.
            if (fill && i != GameState2.eaIndex && GameState2.eaIndex >= 0
                    && GameState2.activeCards[i] == GameState2.activeCards[GameState2.eaIndex]) {
                GameState2.activeCards[i] = -1;
            }
            if (GameState2.activeCards[i] == -1) {
                GameState2.activeCards[i] = drawTeam(size);
            }
        }
        // Once the player's team is placed (103 counts it in lastRow), the draw above has placed
        // every other slot, so the next confirm on 103 starts the competition.
        if (GameState2.lastRow > 0) {
            GameState2.lastRow = size;
        }
        resetTable(size);
        resetBracket();
        clearFixtures();
        GameState2.dYIndex = 0;
        GameState2.fastMode = false;
        GameState2.needsRefresh = false;
    }

    /** 110 New for cups (setupStage): the previous cup is dropped. */
    public static void resetSelection() {
        for (int i = 0; GameState2.activeCards != null && i < GameState2.activeCards.length; i++) {
            GameState2.activeCards[i] = -1;
        }
        GameState2.lastRow = 0;
        GameState2.dYIndex = 0;
        GameState2.fastMode = false;
        GameState2.needsRefresh = false;
        resetBracket();
        clearFixtures();
    }

    /** 110 New for leagues: empty slots and table. */
    public static void prepareMap() {
        resetSelection();
    }

    /** 110 New for leagues: the slot table is allocated for pageSize teams. */
    public static void prepareTiles() {
        if (GameState2.activeCards == null || GameState2.activeCards.length < 121) {
            GameState2.activeCards = new short[121];
        }
        for (int i = 0; i < GameState2.activeCards.length; i++) {
            GameState2.activeCards[i] = -1;
        }
    }

    /** 110 New for leagues: the ranking of the previous season is dropped. */
    public static void prepareLevels() {
        GameState2.yCoords = new int[32];
        for (int i = 0; i < GameState2.yCoords.length; i++) {
            GameState2.yCoords[i] = i;
        }
        GameState2.eyIndex = 0;
    }

    /** 110 New for lastAction 5: the league of the chosen level. */
    public static void prepareSave() {
        GameState2.pageSize = GameState2.afValues[GameState2.selectedMode];
    }

    /** 110 New for the other competitions: round 0, nothing played. */
    public static void prepareSession() {
        GameState2.dYIndex = 0;
        GameState2.recordCount = 0;
    }

    // ------------------------------------------------------------------ 121-match mode

    /**
     * 103 in gameMode 5, round 0: the 121 opponents of the season, every team but the player's
     * (activeBase), in random order; scores and points restart.
     */
    public static void startTeamSeason() {
        if (GameState2.activeCards == null || GameState2.activeCards.length < 121) {
            GameState2.activeCards = new short[121];
        }
        GameState2.activeBase = GameState2.gridCounts[0];
        int n = 0;
        for (short id = 0; id < 204 && n < 121; id++) {
            if (id != GameState2.activeBase) {
                GameState2.activeCards[n++] = id;
            }
        }
        for (int i = n - 1; i > 0; i--) {
            int j = GameRenderer.randomRange(0, i);
            short t = GameState2.activeCards[i];
            GameState2.activeCards[i] = GameState2.activeCards[j];
            GameState2.activeCards[j] = t;
        }
        for (int i = 0; i < GameState2.scoreBytes.length; i++) {
            GameState2.scoreBytes[i] = 0;
        }
        GameState2.dYIndex = 0;
        GameState2.recordCount = 0;
        GameState2.eaIndex = 0;
    }

    /**
     * Screen 140 (the 121-match mode's entry, routed here from GameController.updateState): the
     * saved season is continued on 141, otherwise the team is picked on 103.
     */
    public static void updateSharedState(int screen) {
        if (screen != 140) {
            GameState2.handleScreen(screen);
            return;
        }
        if (syncRecordStore(false, "cl_sav" + GameState2.lastAction)) {
            GameRenderer.mChain(0, GameState2.activeBase, 0);
            GameFlow.applyState(141);
        } else {
            GameState2.dYIndex = 0;
            GameFlow.applyState(103);
        }
    }

    // ------------------------------------------------------------------ saves

    /**
     * Cup and league progress (cl_sav1..5, 1a, 5<level>, 11, 99): the whole competition state
     * goes through syncRecordStore, which writes and reads it in one layout.
     */
    public static void saveClubResults(boolean write, String name) {
        syncRecordStore(write, name);
    }

    /** 121-match mode progress (cl_sav8). */
    public static void saveTeamProgress(boolean write, String name) {
        syncRecordStore(write, name);
    }

    /** Career progress (cl_sav9, cl_sav10). */
    public static void saveFestivalProgress(boolean write, String name) {
        syncRecordStore(write, name);
    }

    /** Whether a save of the running competition exists (GameRenderer.updateMainMenu, 103). */
    public static boolean hasPendingSave() {
        byte[] d = GameState2.accessRecord(false, null, "cl_sav" + GameState2.lastAction);
        // syncRecordStore writes a format byte 1 first; a cleared or foreign record has another.
        return d != null && d.length > 0 && d[0] == RECORD_FORMAT;
    }

    // ------------------------------------------------------------------ custom tournament (gameMode 8)

    /** Group rounds of the custom tournament: (teams per group - 1) * 2, atTable holding (teams, groups). */
    static int challengeStageLimit() {
        return GameState2.atTable[GameState2.formationType << 1] / GameState2.atTable[(GameState2.formationType << 1) + 1] - 1 << 1;
    }

    static int challengeGroupSize() {
        return GameState2.atTable[GameState2.formationType << 1] / GameState2.atTable[(GameState2.formationType << 1) + 1];
    }

    /**
     * Knockout block of the current stage: stages L + 2 on are the knockout, two legs a round
     * and a single final; sixteen qualifiers start at the last 16, eight at the quarter-finals.
     */
    static int challengeKnockoutRound() {
        int k = (GameState2.dYIndex - challengeStageLimit() - 2) >> 1;
        if (GameState2.atTable[GameState2.formationType << 1] < 32) {
            k++;
        }
        return k;
    }

    /** Pair i of group round r in a group of four (avData) or six (awData), both legs. */
    static int[] challengePair(int group, int r, int i) {
        int size = challengeGroupSize();
        int[] pair = new int[2];
        if (size == 6) {
            pair[0] = group * 6 + GameState2.awData[(r % 10) * 6 + 2 * i];
            pair[1] = group * 6 + GameState2.awData[(r % 10) * 6 + 2 * i + 1];
        } else {
            pair[0] = group * 4 + GameState2.avData[(r % 6) * 4 + 2 * i];
            pair[1] = group * 4 + GameState2.avData[(r % 6) * 4 + 2 * i + 1];
        }
        return pair;
    }

    /** 106 in gameMode 8, group stage: the round of every group is played. */
    public static void advanceChallenge() {
        clearFixtures();
        int groups = GameState2.atTable[(GameState2.formationType << 1) + 1];
        int r = GameState2.dYIndex - 1;
        for (int g = 0; g < groups; g++) {
            for (int i = 0; i < challengeGroupSize() >> 1; i++) {
                int[] p = challengePair(g, r, i);
                if (GameState2.activeCards[p[0]] != -1 && GameState2.activeCards[p[1]] != -1) {
                    playFixture(p[0], p[1], false);
                }
            }
        }
    }

    /** Custom tournament stage (752): the player's opponent of stage value, or -1. */
    static void enterChallengeStage(int value) {
        GameState2.gridCounts[0] = GameState2.eaIndex;
        GameState2.gridCounts[1] = -1;
        if (value <= challengeStageLimit()) {
            int g = GameState2.eaIndex / challengeGroupSize();
            for (int i = 0; i < challengeGroupSize() >> 1; i++) {
                int[] p = challengePair(g, value - 1, i);
                if (p[0] == GameState2.eaIndex) {
                    GameState2.gridCounts[1] = p[1];
                } else if (p[1] == GameState2.eaIndex) {
                    GameState2.gridCounts[1] = p[0];
                }
            }
        } else {
            int k = challengeKnockoutRound();
            if (k >= 0 && k < 4 && !GameState2.fastMode) {
                GameState2.gridCounts[1] = bracketOpponent(k, GameState2.eaIndex);
            }
        }
        loadOpponent();
    }

    /**
     * After a result, on 759 and on 751: where the tournament stands. Before the first stage the
     * entrants' table restarts; after the group stage the qualifiers are drawn into the bracket
     * (the top two of each group, and for twelve entrants the two best thirds as well).
     */
    public static void removeLoser() {
        int count = GameState2.atTable[GameState2.formationType << 1];
        GameState2.pageSize = count;
        if (GameState2.dYIndex == 0) {
            resetTable(count);
            resetBracket();
            clearFixtures();
            GameState2.fastMode = false;
            GameState2.eaIndex = -1;
            for (int s = 0; s < count; s++) {
                if (GameState2.activeCards[s] == GameState2.gridCounts[0]) {
                    GameState2.eaIndex = s;
                }
            }
        }
        if (GameState2.dYIndex == challengeStageLimit()) {
            resetBracket();
            int groups = GameState2.atTable[(GameState2.formationType << 1) + 1];
            int size = challengeGroupSize();
            int k = count < 32 ? 1 : 0;
            int[] firsts = new int[groups];
            int[] seconds = new int[groups];
            int[] thirds = new int[groups];
            for (int g = 0; g < groups; g++) {
                int[] order = rankSlots(g * size, size);
                firsts[g] = order[0];
                seconds[g] = order[1];
                thirds[g] = order[2];
            }
            short[] q = new short[16];
            for (int i = 0; i < q.length; i++) {
                q[i] = -1;
            }
            int n = 0;
            for (int g = 0; g < groups; g++) {
                q[n++] = (short) firsts[g];
            }
            for (int g = 0; g < groups; g++) {
                q[n++] = (short) seconds[(groups - g) % groups];
            }
            int need = KO_OFFSETS[k + 1] - KO_OFFSETS[k];
            while (n < need) {
                int best = -1;
                for (int g = 0; g < groups; g++) {
                    if (thirds[g] != -1 && (best == -1 || ranksAbove(thirds[g], thirds[best]))) {
                        best = g;
                    }
                }
                if (best == -1) {
                    break;
                }
                q[n++] = (short) thirds[best];
                thirds[best] = -1;
            }
            boolean in = false;
            for (int i = 0; i < need; i++) {
                if (q[i] == GameState2.eaIndex && i < n) {
                    in = true;
                }
            }
            // Winners meet runners-up: entries are paired first half against second half, the
            // runners-up in reverse, so no winner meets its own group's runner-up.
            for (int i = 0; i < need >> 1; i++) {
                GameState2.mShorts[KO_OFFSETS[k] + 2 * i] = q[i];
                GameState2.mShorts[KO_OFFSETS[k] + 2 * i + 1] = q[need - 1 - i];
            }
            GameState2.fastMode = !in;
        }
    }

    /**
     * 760 confirm (the entrants were cleared) and 114 after the group stage: empty places get
     * random teams of the tournament's pool, the player's team keeps its place.
     */
    public static void clearChallengeTeam() {
        int count = GameState2.atTable[GameState2.formationType << 1];
        if (GameState2.activeCards == null || GameState2.activeCards.length < 121) {
            GameState2.activeCards = new short[121];
            for (int i = 0; i < 121; i++) {
                GameState2.activeCards[i] = -1;
            }
        }
        if (GameState2.dYIndex == 0) {
            if (!inRoster(GameState2.gridCounts[0], count)) {
                GameState2.activeCards[GameRenderer.randomRange(0, count - 1)] = (short) GameState2.gridCounts[0];
            }
            int[][] pool = challengePool();
            for (int s = 0; s < count; s++) {
                int tries = 0;
                while (GameState2.activeCards[s] == -1 && tries++ < 200) {
                    int[] row = pool[GameRenderer.randomRange(0, pool.length - 1)];
                    int id = row[GameRenderer.randomRange(0, row.length - 1)];
                    if (id != -1 && !inRoster(id, count)) {
                        GameState2.activeCards[s] = (short) id;
                    }
                }
                if (GameState2.activeCards[s] == -1) {
                    GameState2.activeCards[s] = drawTeam(count);
                }
            }
            removeLoser();
        } else {
            removeLoser();
        }
    }

    /** The entrant pool of the tournament kind (759 grids). */
    static int[][] challengePool() {
        switch (GameState2.formationType) {
            case 1:
                return GameState2.hGrid;
            case 2:
                return GameState2.iGrid;
            case 3:
                return GameState2.jGrid;
            default:
                return GameState2.gGrid;
        }
    }

    /** 759: whether a pool team already stands among the entrants. */
    public static boolean isTaken(int team) {
        return inRoster(team, GameState2.atTable[GameState2.formationType << 1]);
    }

    /** 752, last stage: the tournament is over; the winner's trophy goes into the cabinet. */
    public static void storeSelectedSlot() {
        if (!GameState2.fastMode) {
            awardTrophy();
        }
        GameState2.dYIndex = 0;
    }

    // ------------------------------------------------------------------ careers (gameMode 6 and 7)

    /**
     * The competitions of a career season: the league (bShorts, cardTilesA; 20 teams with isFilled,
     * else 12), the cup (dShorts, cardTilesB, 32), the third competition (eShorts, cardTilesC,
     * groups of four then knock-out) and the fourth (fShortsB, cardTilesD). The player's club is
     * gridCounts[0], placed at eShort in the league.
     */
    public static void generateFestival() {
        int club = GameState2.gridCounts[0];
        int leagueSize = GameState2.isFilled ? 20 : 12;
        GameState2.bShorts = new short[32];
        GameState2.dShorts = new short[32];
        GameState2.eShorts = new short[32];
        GameState2.fShortsB = new short[32];
        short[][] lists = {GameState2.bShorts, GameState2.dShorts, GameState2.eShorts, GameState2.fShortsB};
        int[] sizes = {leagueSize, 32, 32, 32};
        for (int c = 0; c < 4; c++) {
            for (int i = 0; i < 32; i++) {
                lists[c][i] = -1;
            }
            GameState2.activeCards = lists[c];
            selectClubColumns(c == 0 ? club : -1);
            lists[c][0] = (short) club;
            for (int i = 1; i < sizes[c]; i++) {
                lists[c][i] = drawTeam(sizes[c]);
            }
            for (int i = sizes[c] - 1; i > 0; i--) {
                int j = GameRenderer.randomRange(0, i);
                short t = lists[c][i];
                lists[c][i] = lists[c][j];
                lists[c][j] = t;
            }
        }
        GameState2.eShort = (short) indexIn(GameState2.bShorts, club, -1);
        GameState2.fShort = (short) indexIn(GameState2.dShorts, club, -1);
        GameState2.gShort = (short) indexIn(GameState2.eShorts, club, -1);
        GameState2.hShort = (short) indexIn(GameState2.fShortsB, club, -1);
    }

    /**
     * New season of a career: each competition's table and bracket restart, the stage goes back
     * to 0 and no award is pending.
     */
    public static void copyFestival() {
        short[][] lists = {GameState2.bShorts, GameState2.dShorts, GameState2.eShorts, GameState2.fShortsB};
        byte[][][] tables = new byte[4][][];
        for (int c = 0; c < 4; c++) {
            GameState2.activeCards = lists[c];
            GameState2.cardTiles = new byte[32][8];
            for (int s = 0; s < 32; s++) {
                if (lists[c][s] != -1) {
                    GameState2.cardTiles[s][0] = (byte) teamRating(lists[c][s]);
                }
            }
            tables[c] = GameState2.cardTiles;
        }
        GameState2.cardTilesA = tables[0];
        GameState2.cardTilesB = tables[1];
        GameState2.cardTilesC = tables[2];
        GameState2.cardTilesD = tables[3];
        // The cup draws its first round from the whole list; the other brackets fill later.
        GameState2.nShorts = new short[32];
        GameState2.shortTableC = new short[32];
        GameState2.mShorts = new short[32];
        for (int i = 0; i < 32; i++) {
            GameState2.nShorts[i] = -1;
            GameState2.shortTableC[i] = -1;
            GameState2.mShorts[i] = (short) i;
        }
        GameState2.pShorts = initialCupBracket();
        GameState2.fastMode = false;
        GameState2.flagOneDone = false;
        GameState2.flagTwoDone = false;
        GameState2.flagThreeDone = false;
        GameState2.dYIndex = 0;
        for (int i = 0; i < GameState2.aqData.length; i++) {
            GameState2.aqData[i] = -1;
        }
        GameState2.activeCards = GameState2.bShorts;
        GameState2.cardTiles = GameState2.cardTilesA;
        GameState2.eaIndex = GameState2.eShort;
    }

    /**
     * Career stage (500, 752): points the competition globals at the stage's competition (type
     * 0 league, 1 cup, 2 and 3 the others, 6 none, 7 the custom tournament) and finds the
     * player's opponent in the round given by value; gridCounts[1] stays -1 when the player has
     * no match.
     */
    public static void enterStage(int type, int value) {
        if (type == 7) {
            enterChallengeStage(value);
            return;
        }
        GameState2.gridCounts[1] = -1;
        GameState2.oFlag = (byte) value;
        // The created player is on the bench until a move of the line-up puts him on the pitch.
        Unit.trackedIndex = -1;
        Unit.trackedPlayer = null;
        switch (type) {
            case 0:
                GameState2.activeCards = GameState2.bShorts;
                GameState2.cardTiles = GameState2.cardTilesA;
                GameState2.eaIndex = GameState2.eShort;
                GameState2.pageSize = GameState2.isFilled ? 20 : 12;
                myLeagueOpponent(value);
                break;
            case 1:
                GameState2.activeCards = GameState2.dShorts;
                GameState2.cardTiles = GameState2.cardTilesB;
                GameState2.eaIndex = GameState2.fShort;
                GameState2.pageSize = 32;
                if (!GameState2.flagOneDone) {
                    int k = value > 3 ? 3 : value;
                    GameState2.gridCounts[1] = cupOpponent(k);
                }
                break;
            case 2:
            case 3:
                GameState2.activeCards = type == 2 ? GameState2.eShorts : GameState2.fShortsB;
                GameState2.cardTiles = type == 2 ? GameState2.cardTilesC : GameState2.cardTilesD;
                GameState2.mShorts = type == 2 ? GameState2.nShorts : GameState2.shortTableC;
                GameState2.eaIndex = type == 2 ? GameState2.gShort : GameState2.hShort;
                GameState2.pageSize = 32;
                if (GameState2.eaIndex != -1 && !(type == 2 ? GameState2.flagTwoDone : GameState2.flagThreeDone)) {
                    if (value < 3) {
                        GameState2.gridCounts[1] = groupOpponent(GameState2.eaIndex, value);
                    } else if (value < 7) {
                        GameState2.gridCounts[1] = bracketOpponent(value - 3, GameState2.eaIndex);
                    }
                }
                break;
            default:
                break;
        }
        GameState2.gridCounts[0] = GameState2.eaIndex;
        loadOpponent();
    }

    static void myLeagueOpponent(int round) {
        int[] p = myPair(0, GameState2.pageSize, round);
        if (p != null) {
            GameState2.gridCounts[1] = p[0] == GameState2.eaIndex ? p[1] : p[0];
        }
    }

    /** The career cup is a straight knockout of 32 in nShorts order: bracket block k. */
    static int cupOpponent(int k) {
        short[] saved = GameState2.mShorts;
        GameState2.mShorts = cupBracket();
        int o = bracketOpponent(k, GameState2.eaIndex);
        GameState2.mShorts = saved;
        return o;
    }

    static short[] cupBracket() {
        return GameState2.pShorts != null && GameState2.pShorts.length >= 32 ? GameState2.pShorts : (GameState2.pShorts = initialCupBracket());
    }

    static short[] initialCupBracket() {
        short[] b = new short[32];
        for (int i = 0; i < 32; i++) {
            b[i] = i < 16 ? (short) i : -1;
        }
        return b;
    }

    /** Career league round (type 0): the round of stage value is played, the player's with its score. */
    public static void collectRound() {
        clearFixtures();
        leaguePairs(0, GameState2.pageSize, GameState2.oFlag, true);
        int[] p = myPair(0, GameState2.pageSize, GameState2.oFlag);
        if (p != null && GameState2.gridCounts[1] != -1) {
            playFixture(p[0], p[1], false);
        }
    }

    /** Career cup round (type 1): a straight knockout; losing ends the player's cup. */
    public static void eliminateRound() {
        clearFixtures();
        int k = GameState2.oFlag > 3 ? 3 : GameState2.oFlag;
        short[] saved = GameState2.mShorts;
        GameState2.mShorts = cupBracket();
        boolean out = GameState2.fastMode;
        GameState2.fastMode = false;
        playKnockout(k, false, false);
        GameState2.flagOneDone = GameState2.flagOneDone || GameState2.fastMode;
        GameState2.fastMode = out;
        GameState2.mShorts = saved;
    }

    /**
     * Career competitions of groups then knock-outs (types 2 and 3): rounds 0..2 in groups of
     * four, then the bracket; fastMode tells whether the player's side is out.
     */
    public static void buildBracket() {
        clearFixtures();
        int r = GameState2.oFlag;
        // A side once out stays out for the rest of the season.
        GameState2.fastMode = GameState2.mShorts == GameState2.nShorts ? GameState2.flagTwoDone : GameState2.flagThreeDone;
        if (r < 3) {
            for (int s = 0; s < 32; s++) {
                int o = groupOpponent(s, r);
                if (s < o && GameState2.activeCards[s] != -1 && GameState2.activeCards[o] != -1) {
                    playFixture(s, o, false);
                }
            }
            if (r == 2) {
                resetBracket();
                drawKnockout(8, 4, 0);
            }
        } else if (r < 7) {
            playKnockout(r - 3, false, false);
        }


    }

    /** 500 after a stage without the player's match: the view returns to the league. */
    public static void updateDisplay() {
        GameState2.activeCards = GameState2.bShorts;
        GameState2.cardTiles = GameState2.cardTilesA;
        GameState2.eaIndex = GameState2.eShort;
        GameState2.pageSize = GameState2.isFilled ? 20 : 12;
        GameState2.gridCounts[0] = GameState2.eShort;
    }

    /**
     * Season end (500): the league ranked into playerCards (best first); rankTable[6] keeps the
     * player's place for the player career's award bit.
     */
    public static void sortByRank() {
        int n = GameState2.isFilled ? 20 : 12;
        GameState2.cardTiles = GameState2.cardTilesA;
        int[] order = rankSlots(0, n);
        if (GameState2.playerCards == null || GameState2.playerCards.length < n) {
            GameState2.playerCards = new byte[n < 20 ? 20 : n];
        }
        for (int i = 0; i < n; i++) {
            GameState2.playerCards[i] = (byte) order[i];
        }
    }

    /**
     * Player career season end: checkColor(0) is a title in the competition the globals point at
     * (the player's side first in its table), checkColor(1) a place in its top three.
     */
    public static boolean checkColor(int kind) {
        int[] order = rankSlots(0, GameState2.stepLimit);
        int places = kind == 0 ? 1 : 3;
        for (int i = 0; i < places && i < order.length; i++) {
            if (order[i] == GameState2.eaIndex) {
                return true;
            }
        }
        return false;
    }

    /** Player career season end: the player scored in most of his matches (byte 31 of the record). */
    public static boolean checkTally() {
        return GameState2.mData != null && GameState2.scoreBuffer[0] > 0
                && GameState2.scoreBuffer[0] >= GameState2.hFlag;
    }

    /** Player career, next season: the order of the player's stat picks restarts. */
    public static void shuffleKeys() {
        for (int i = GameState2.cardIdList.length - 1; i > 0; i--) {
            int j = GameRenderer.randomRange(0, i);
            int t = GameState2.cardIdList[i];
            GameState2.cardIdList[i] = GameState2.cardIdList[j];
            GameState2.cardIdList[j] = t;
        }
    }

    /** Player career, next season: the season's award flags are cleared. */
    public static void resetTempFlags() {
        GameState2.flagOneDone = false;
        GameState2.flagTwoDone = false;
        GameState2.flagThreeDone = false;
        GameState2.fastMode = false;
    }

    /**
     * Manager career season end (510): the league's last two go down and two clubs of the same
     * strength come up; the player's club keeps its place unless it was relegated.
     */
    public static void selectStartingCodes() {
        int n = GameState2.isFilled ? 20 : 12;
        for (int k = n - 2; k < n; k++) {
            int slot = GameState2.playerCards[k];
            if (slot != GameState2.eShort) {
                GameState2.tShorts[k - n + 2] = (short) slot;
            } else {
                GameState2.tShorts[k - n + 2] = -1;
            }
        }
    }

    /**
     * 510 confirm: the relegated clubs are replaced by clubs from outside the league (drawn while
     * the relegated still stand in it).
     */
    public static void swapSelectedCodes() {
        GameState2.activeCards = GameState2.bShorts;
        selectClubColumns(-1);
        int n = GameState2.isFilled ? 20 : 12;
        for (int k = 0; k < 2; k++) {
            int slot = GameState2.tShorts[k];
            if (slot >= 0 && slot < n) {
                GameState2.bShorts[slot] = drawTeam(n);
            }
        }
    }

    /**
     * The grid block of clubs that 103 walks and drawTeam draws from (a league level, the careers).
     * For club -1 every club (column 32 on); else the page of the league that holds club: uTable
     * pair k (its first and last team) on page 4 + k, as 102 puts level selectedMode at column
     * 32 + 8 * selectedMode.
     */
    static void selectClubColumns(int club) {
        GameState2.minCol = 32;
        GameState2.cameraY2 = GameState2.tileMap[0].length - 1;
        for (int k = 0; k < GameState2.uTable.length; k += 2) {
            if (club >= GameState2.uTable[k] && club <= GameState2.uTable[k + 1]) {
                GameState2.minCol = 32 + (k << 2);
                GameState2.cameraY2 = GameState2.minCol + 7;
            }
        }
    }

    /**
     * Competition view (504 → 505): the table of the competition the globals point at, ranked,
     * into layerA[0][i] = {slot, points, goal difference}.
     */
    public static void buildEntries() {
        int n = GameState2.stepLimit > 0 ? GameState2.stepLimit : GameState2.pageSize;
        int[] order = rankSlots(0, n);
        GameState2.layerA = new short[1][n][3];
        for (int i = 0; i < n; i++) {
            GameState2.layerA[0][i][0] = (short) order[i];
            GameState2.layerA[0][i][1] = GameState2.cardTiles[order[i]][1];
            GameState2.layerA[0][i][2] = readDiff(order[i]);
        }
    }

    // ------------------------------------------------------------------ manager career: squads, prices

    /** The player's stat block in lData: team 0 or 1, 30 slots of 35 bytes. */
    static int playerBase(int team, int slot) {
        return team * 1050 + slot * 35;
    }

    /** Market value (in thousands) of slot's player of team side 0 or 1: from his overall rating. */
    public static int playerValue(int team, int slot) {
        int overall = GameState2.lData[playerBase(team, slot) + 5];
        if (overall < 1) {
            overall = 1;
        }
        int value = overall * overall / 10 - 300;
        return value < 10 ? 10 : value;
    }

    /** What a squad place costs: the player's value. */
    public static int getSlotCost(int team, int slot) {
        return playerValue(team, slot);
    }

    /**
     * Transfer market buy (301 in the manager career): a player of another club than the own one
     * (gridCounts[1], set by 506), from the seller's squad in slot 0, that the funds can pay.
     * A refusal leaves its reason in statusText, which 301 shows: 120 the own club, 249 the funds.
     */
    public static boolean canBuy(int team, int slot) {
        if (team == GameState2.gridCounts[1] && GameState2.gameMode2 == 6) {
            GameState2.statusText = GameState2.getStringAt(120);
            return false;
        }
        if (GameState2.eSIndex >= playerValue(0, slot) * 75 / 100) {
            return true;
        }
        GameState2.statusText = GameState2.getStringAt(249);
        return false;
    }

    /**
     * Price screen 515, Yes. From the buy (301) it makes a bid: the set price (damageScale, in the
     * money's units; the screen shows it times ten) must lie within half and twice the value and
     * be covered by the money less the bids already made, and an offer record must be free. The
     * record (see flushRecords) takes the seller (bytes 0-1), the player's row (2), the price
     * (3-4), his id (5-6) and position (11), no counter price (9-10 -1) and no answer yet (8 -1):
     * GameFlow.loadMapEntries answers it at the next stage, and nobody moves before. From the
     * offers 507 it takes the offer selectedCardIndex that the club accepted (byte 8 1) at its
     * price (selectedCardValue) or more: if the money covers it and the own squad has room, the
     * player joins it (slot 0 holds the seller, loaded by 507), the price is paid and the offer
     * leaves the list.
     */
    public static boolean isValidTarget(int team, int slot) {
        int price = GameState2.damageScale;
        byte[] offers = GameState2.amBytes;
        if (GameState2.currentScreen == 507) {
            int offset = GameState2.selectedCardIndex * 12;
            int own = GameState2.bShorts[GameState2.eShort];
            team = GameState2.selectedCardId;
            slot = findPlayer(team, GameRenderer.readShortBE(offers, offset + 5));
            if (offers[offset + 8] != 1 || price < GameState2.selectedCardValue || GameState2.eSIndex < price || slot == -1) {
                return false;
            }
            GameRenderer.mChain(1, own, 0);
            if (!GameRenderer.applyMove(team, slot, own)) {
                return false;
            }
            GameState2.eSIndex -= price;
            System.arraycopy(offers, offset + 12, offers, offset, 108 - offset);
            for (int i = 108; i < 120; i++) {
                offers[i] = -1;
            }
            GameRenderer.mChain(0, team, 0);
            GameRenderer.mChain(1, own, 0);
            return true;
        }
        int value = GameState2.selectedCardValue > 0 ? GameState2.selectedCardValue : playerValue(0, slot);
        int free = -1;
        int bids = 0;
        for (int i = 9; i >= 0; i--) {
            if (offers[i * 12 + 2] == -1) {
                free = i * 12;
            } else {
                bids += GameRenderer.readShortBE(offers, i * 12 + 3);
            }
        }
        if (price < value / 2 || price > value * 2 || GameState2.eSIndex - bids < price || free == -1) {
            return false;
        }
        int id = team == -1 ? GameState2.itemLevels[slot] : GameRenderer.readRecordValue(team, slot);
        byte[] record = {(byte) (team >> 8), (byte) team, (byte) slot, (byte) (price >> 8), (byte) price, (byte) (id >> 8), (byte) id, 0, -1, -1, -1, (byte) GameState2.lifeCount};
        System.arraycopy(record, 0, offers, free, 12);
        return true;
    }

    /** The row of player id in team's list (the free agents' for -1), or -1. */
    static int findPlayer(int team, int id) {
        int rows = team == -1 ? GameState2.itemLevels.length : 30;
        for (int i = 0; i < rows; i++) {
            if ((team == -1 ? GameState2.itemLevels[i] : GameRenderer.readRecordValue(team, i)) == id) {
                return i;
            }
        }
        return -1;
    }

    /** Offer list 507: the offering club's name (label index = team id). */
    public static String getItemLabel(int index) {
        if (index >= 0 && index < GameState2.unitNames.length && GameState2.unitNames[index] != null) {
            return GameState2.unitNames[index];
        }
        return "";
    }

    /** Money with a thousands separator, for 506/509: ScreenPainter's name for portraitLabel. */
    public static String formatMoney(int amount) {
        return portraitLabel(amount);
    }

    /** The price digits of 515: text padded with zeros on the left to width characters. */
    public static String formatField(String text, int width) {
        StringBuffer out = new StringBuffer();
        for (int i = text.length(); i < width; i++) {
            out.append('0');
        }
        return out.append(text).toString();
    }

    /** Manager career, after each match: every form value of the squad fades a tenth toward 0. */
    public static void applyAging() {
        if (GameState2.statTable2 == null) {
            return;
        }
        for (int c = 0; c < GameState2.statTable2.length; c++) {
            for (int i = 0; i < GameState2.statTable2[c].length; i++) {
                GameState2.statTable2[c][i] -= GameState2.statTable2[c][i] / 10;
            }
        }
    }

    /** Form modifier of a player for the stat formulas: -5..5 from the form table (side 0 only). */
    public static int playerModifier(int team, int slot) {
        if (team != 0 || GameState2.statTable2 == null || (GameState2.gameMode2 != 6 && GameState2.gameMode2 != 7)) {
            return 0;
        }
        return GameState2.statTable2[0][slot % 10] / 20;
    }

    /** Squad edit 305 swap: the two players' form entries follow them. */
    public static void swapPlayers(int first, int second) {
        if (GameState2.statTable2 == null || first >= 10 || second >= 10) {
            return;
        }
        for (int c = 0; c < GameState2.statTable2.length; c++) {
            byte t = GameState2.statTable2[c][first];
            GameState2.statTable2[c][first] = GameState2.statTable2[c][second];
            GameState2.statTable2[c][second] = t;
        }
    }

    /** Squad editor (302 → 305): no player stays marked. */
    public static void clearSelection() {
        GameState2.euIndex = -1;
    }

    // ------------------------------------------------------------------ player career

    /** 103/104/110: the created player's stats (record bytes 0..20) replace his raw squad stats. */
    public static void adjustPlayer(int team, int slot) {
        if (GameState2.gameMode2 != 7 || GameState2.mData == null) {
            return;
        }
        // His club is the own side (slot 0) of the career's league list; gridCounts holds a team
        // id on 103 and 110, not an index into that list.
        if (team == 0 && (GameState2.mData[22] & 0xff) == GameState2.bShorts[GameState2.eShort]
                && slot == GameState2.mData[31]) {
            int base = playerBase(team, slot);
            GameState2.lData[base] = GameState2.mData[0];
            GameState2.lData[base + 1] = GameState2.mData[1];
            GameState2.lData[base + 2] = GameState2.mData[2];
            GameState2.lData[base + 7] = GameState2.mData[7];
            GameState2.lData[base + 12] = GameState2.mData[12];
            GameState2.lData[base + 10] = GameState2.mData[10];
        }
    }

    /** The same for a squad reloaded in 103/104/110 (record looks written just before). */
    public static void updateSquadEntry(int team, int slot) {
        adjustPlayer(team, slot);
    }

    /** Player career, every second league round: three points to spend on 356. */
    public static void chooseStats() {
        GameState2.editCountUp += 3;
    }

    /**
     * Player career: the match difficulty (columnCount, the rules screen's difficulty row, 0..5)
     * follows the player's form (record byte 21 is the mask).
     */
    public static void adjustDifficulty() {
        int mine = BattleEngine.currentArmy.actionCount;
        int theirs = BattleEngine.active.actionCount;
        if (mine > theirs + 2 && GameState2.columnCount < 5) {
            GameState2.columnCount++;
        } else if (theirs > mine + 2 && GameState2.columnCount > 0) {
            GameState2.columnCount--;
        }
    }

    /** Player career, after a league match: the season's goals and matches go into the history. */
    public static void advanceJukebox() {
        int at = 5 * GameState2.hFlag;
        if (GameState2.historyBytes == null || at + 4 >= GameState2.historyBytes.length) {
            return;
        }
        GameState2.historyBytes[at] = GameState2.mData[22];
        // Only a match he played in (moved into the eleven: Unit.trackedIndex) counts.
        if (Unit.trackedIndex == -1) {
            return;
        }
        if (GameState2.historyBytes[at + 3] < 127) {
            GameState2.historyBytes[at + 3]++;
        }
        int goals = GameState2.historyBytes[at + 4] + GameState2.scoreBuffer[0];
        GameState2.historyBytes[at + 4] = (byte) (goals > 127 ? 127 : goals);
    }

    /** 364 season end: the season's match counters restart. */
    public static void resetJukebox() {
        GameState2.scoreBuffer[0] = 0;
        GameState2.scoreBuffer[1] = 0;
        GameState2.scoreBuffer[2] = 0;
        resetTempFlags();
    }

    /** 110 Back from a career: the career in memory is dropped, the squads come back from the store. */
    public static void startBooster() {
        GameState2.dYIndex = 0;
        GameState2.fastMode = false;
        GameState2.eSIndex = 0;
        GameState2.isFilled = false;
    }

    /** 351 nationality grid: a nationality that cannot be chosen. */
    public static boolean hasKeyInput(int id) {
        return id < 0;
    }

    /** 365: the created player has a name. */
    public static boolean hasSpecialEntry() {
        return GameState2.labelArray[0] != null && !GameState2.labelArray[0].equals("");
    }

    /** Player career set-up (setupStage): a new player record, 32-byte header, no name yet. */
    public static void refreshView() {
        GameState2.mData = new byte[32];
        for (int i = 0; i < 21; i++) {
            GameState2.mData[i] = 50;
        }
        GameState2.mData[22] = (byte) -1;
        GameState2.hFlag = 0;
        GameState2.historyBytes = new byte[100];
    }

    /** 103 in the player career: the record's club and place are taken over by the new club. */
    public static void prepareScreen() {
        GameState2.gridCounts[0] = GameState2.mData[22] & 0xff;
        GameState2.isShown = true;
    }

    /** 353/358: the 21 attributes of the player record. */
    public static void drawStatsScreen() {
        Graphics g = GameState2.screenGraphics;
        g.setClip(0, 0, 320, 224);
        GameScreens.drawBorderBox(20, 30, 280, 170);
        for (int i = 0; i < 21; i++) {
            int x = i < 11 ? 30 : 170;
            int y = 38 + (i % 11) * 14;
            GameState2.drawText(g, GameState2.getStringAt(562 + i), x, y, 1, 1, 0);
            GameState2.drawText(g, String.valueOf(GameState2.mData[i]), x + 120, y, 1, 4, 0);
        }
    }

    /** 356: the attributes with the cursor, and the points left to spend (editCountUp). */
    public static void drawScrollList() {
        Graphics g = GameState2.screenGraphics;
        g.setClip(0, 0, 320, 224);
        GameScreens.drawBorderBox(20, 30, 280, 170);
        for (int row = 0; row < 10; row++) {
            int i = GameState2.scrollOffset2 + row;
            if (i >= 21) {
                break;
            }
            int y = 40 + row * 15;
            GameState2.drawText(g, GameState2.getStringAt(562 + i), 40, y, 1, 1, i == GameState2.activeIndex ? 2 : 0);
            GameState2.drawText(g, String.valueOf(GameState2.mData[i]), 280, y, 1, 4, i == GameState2.activeIndex ? 2 : 0);
        }
        GameState2.drawText(g, "+" + GameState2.editCountUp, 160, 190, 1, 2, 0);
    }

    /** 501: the season calendar, type and round of each stage, the next one highlighted. */
    public static void drawPlayerPanel() {
        Graphics g = GameState2.screenGraphics;
        g.setClip(0, 0, 320, 224);
        GameScreens.drawBorderBox(20, 30, 280, 170);
        int first = GameState2.activeIndex * 8;
        for (int row = 0; row < 8; row++) {
            int stage = first + row;
            if (GameState2.alBytes == null || (stage << 1) + 1 >= GameState2.alBytes.length) {
                break;
            }
            int type = GameState2.alBytes[stage << 1];
            int y = 40 + row * 19;
            int color = stage == GameState2.dYIndex ? 2 : 0;
            GameState2.drawText(g, String.valueOf(stage + 1), 40, y, 1, 1, color);
            GameState2.drawText(g, type == 6 ? "-" : GameState2.getStringAt(233 + (type > 3 ? 3 : type)), 80, y, 1, 1, color);
            if (type != 6) {
                GameState2.drawText(g, String.valueOf(GameState2.alBytes[(stage << 1) + 1] + 1), 280, y, 1, 4, color);
            }
        }
    }

    /** 754: the pairs of the custom tournament's coming stage. */
    public static void drawPairList() {
        Graphics g = GameState2.screenGraphics;
        g.setClip(0, 0, 320, 224);
        GameScreens.drawBorderBox(20, 30, 280, 170);
        int n = fixtureCount();
        for (int i = 0; i < n && i < 8; i++) {
            int y = 40 + i * 19;
            int a = GameState2.qShorts[i << 2];
            int b = GameState2.qShorts[(i << 2) + 1];
            GameState2.drawText(g, GameState2.unitNames[GameState2.activeCards[a]], 150, y, 1, 4, a == GameState2.eaIndex ? 2 : 0);
            GameState2.drawText(g, GameState2.getStringAt(933), 160, y, 1, 2, 0);
            GameState2.drawText(g, GameState2.unitNames[GameState2.activeCards[b]], 170, y, 1, 1, b == GameState2.eaIndex ? 2 : 0);
        }
    }

    /** 759: the entrant picker, pool grid above and the entrants below. */
    public static void drawPanel() {
        Graphics g = GameState2.screenGraphics;
        g.setClip(0, 0, 320, 224);
        GameScreens.drawBorderBox(10, 30, 300, 170);
        int[][] pool = challengePool();
        for (int r = 0; r < pool.length; r++) {
            for (int c = 0; c < pool[r].length; c++) {
                if (pool[r][c] != -1) {
                    GameState2.drawIcon(g, isTaken(pool[r][c]) ? -1 : pool[r][c], 20 + c * 24, 40 + r * 16);
                }
            }
        }
        int count = GameState2.atTable[GameState2.formationType << 1];
        for (int s = 0; s < count; s++) {
            if (GameState2.activeCards[s] != -1) {
                GameState2.drawIcon(g, GameState2.activeCards[s], 20 + (s % 12) * 24, 120 + (s / 12) * 16);
            }
        }
    }

    /** 509: the award being shown (string index a of the awards) and the money it brings. */
    public static void setSelection(int a, int amount) {
        Graphics g = GameState2.screenGraphics;
        g.setClip(0, 0, 320, 224);
        GameScreens.drawBorderBox(20, 70, 280, 80);
        GameState2.drawText(g, GameState2.getStringAt(241 + a), 160, 90, 2, 2, 0);
        if (amount > 0) {
            GameState2.drawText(g, "+" + portraitLabel(amount), 160, 120, 2, 2, 0);
        }
    }

    /** 510 next season: the table of the season just ended, the player's club highlighted. */
    public static void resetBaseline() {
        drawTable(GameState2.cardTilesA, GameState2.bShorts, GameState2.isFilled ? 20 : 12, GameState2.eShort);
    }

    /** 511 game over: the final table once more. */
    public static void resetSaved() {
        resetBaseline();
    }

    /** 512 good form: the player's attributes. */
    public static void resetCounters() {
        drawStatsScreen();
    }

    static void drawTable(byte[][] table, short[] teams, int n, int mine) {
        if (table == null || teams == null) {
            return;
        }
        byte[][] saved = GameState2.cardTiles;
        GameState2.cardTiles = table;
        int[] order = rankSlots(0, n);
        GameState2.cardTiles = saved;
        Graphics g = GameState2.screenGraphics;
        g.setClip(0, 0, 320, 224);
        GameScreens.drawBorderBox(20, 30, 280, 170);
        for (int i = 0; i < n && i < 10; i++) {
            int s = order[(GameState2.cursorCount + i) % n];
            int y = 36 + i * 16;
            int color = s == mine ? 2 : 0;
            GameState2.drawText(g, String.valueOf((GameState2.cursorCount + i) % n + 1), 34, y, 1, 1, color);
            GameState2.drawText(g, GameState2.unitNames[teams[s]], 60, y, 1, 1, color);
            GameState2.drawText(g, String.valueOf(table[s][2] + table[s][3] + table[s][4]), 220, y, 1, 4, color);
            GameState2.drawText(g, String.valueOf(table[s][1]), 280, y, 1, 4, color);
        }
    }

    // ------------------------------------------------------------------ 121-match name entry (400/401)

    /**
     * 400: the two names, the field being edited blinking; the canvas's text editor types into it,
     * up/down switch field, * deletes, LSK asks to accept, Back returns to 141.
     */
    public static void drawNameEntry() {
        Graphics g = GameState2.screenGraphics;
        g.setClip(0, 0, 320, 224);
        GameScreens.drawBackground(true, false);
        GameScreens.drawBorderBox(40, 60, 240, 100);
        for (int f = 0; f < 2; f++) {
            String text = GameState2.bufferArray[f].toString();
            if (f == GameState2.eKIndex && GameState2.blinkTimer % 10 < 5) {
                text = text + "_";
            }
            GameState2.drawText(g, text, 160, 85 + f * 40, 2, 2, f == GameState2.eKIndex ? 2 : 0);
        }
        GameScreens.drawDialog(GameState2.getStringAt(54), true, true);
        if (GameRenderer.updateMainMenu()) {
            return;
        }
        if (GameState2.isKeyHeld(17)) {
            GameState2.eKIndex = 1 - GameState2.eKIndex;
            GameState2.cursorPos = GameState2.bufferArray[GameState2.eKIndex].length();
            return;
        }
        if (GameState2.isKeyHeld(2048)) {
            StringBuffer b = GameState2.bufferArray[GameState2.eKIndex];
            if (b.length() > 0) {
                b.deleteCharAt(b.length() - 1);
                GameState2.cursorPos = b.length();
            }
            return;
        }
        if (GameState2.isKeyHeld(8192)) {
            if (GameState2.bufferArray[0].length() == 0 || GameState2.bufferArray[1].length() == 0) {
                GameState2.dialogMessage = GameState2.getStringAt(1013);
            } else {
                GameState2.errorMessage = GameState2.getStringAt(54);
            }
            return;
        }
        if (GameState2.isKeyHeld(4096)) {
            GameFlow.applyState(141);
            return;
        }
        GameState2.editTextBuffer();
    }

    /** 401 and 510: the names as they will be kept; OK saves them with the season and returns to 141. */
    public static void drawNameConfirm() {
        Graphics g = GameState2.screenGraphics;
        g.setClip(0, 0, 320, 224);
        GameScreens.drawBorderBox(40, 60, 240, 100);
        GameState2.drawText(g, GameState2.musicName, 160, 85, 2, 2, 0);
        GameState2.drawText(g, GameState2.nameB, 160, 125, 2, 2, 0);
        GameScreens.drawDialog(GameState2.getStringAt(54), true, false);
        if (GameState2.isKeyHeld(8448)) {
            if (GameState2.screenId == 401) {
                saveTeamProgress(true, "cl_sav" + GameState2.lastAction);
                GameFlow.applyState(141);
            } else {
                GameController.updateState();
            }
        } else if (GameState2.isKeyHeld(4096) && GameState2.screenId == 401) {
            GameState2.musicName = "";
            GameState2.nameB = "";
            GameFlow.applyState(400);
        }
    }

    // ------------------------------------------------------------------ match set-up and menus

    /** 139 forfeit: the result screen shows a 0-3 with no match statistics. */
    public static void prepareMatch() {
        for (int side = 0; side < 2; side++) {
            for (int k = 0; k < GameState2.statTable[side].length; k++) {
                GameState2.statTable[side][k] = 0;
            }
        }
    }

    /** 139 forfeit: the match in progress is dropped (clock and half back to the start). */
    public static void resetMatch() {
        GameState2.fastForward = false;
        GameState2.needsRefresh = GameState2.needsRefresh && GameState2.lastAction == 3;
    }

    /**
     * 106 half-time, after GameController has switched the ends (activeSide, facingLeft). The
     * match statistics stay as they are: statTable is kept per team (GameRenderer counts by
     * team.side, which the switch does not change), not per end.
     */
    public static void swapSides() {
    }

    /** 106: the percentages of the statistics page are made whole before drawing. */
    public static void prepareStats() {
        for (int side = 0; side < 2; side++) {
            for (int k = 0; k < GameState2.statTable[side].length; k++) {
                if (GameState2.statTable[side][k] < 0) {
                    GameState2.statTable[side][k] = 0;
                }
            }
        }
    }

    /** Match AI: substitutions are not made in a knock-out of a cup. */
    public static boolean isCupMode() {
        return GameState2.gameMode2 == 1 || GameState2.gameMode2 == 4 || GameState2.gameMode2 == 8;
    }

    /** A substitute's playing style, at random (0..3). */
    public static byte randomStyle() {
        return (byte) GameRenderer.randomRange(0, 3);
    }

    /** Replay 50 and the external screens 204: whether the score changed in the match (a goal to show). */
    public static boolean hasScoreChange() {
        return BattleEngine.currentArmy.actionCount + BattleEngine.active.actionCount > 0;
    }

    /**
     * Pause menu 3 at the end of a period (phase 9): whether the ends are switched before play
     * goes on (GameLogic.endMatch sets isRotating for the second half of the match or of extra
     * time).
     */
    public static boolean shouldSwapTurn() {
        return GameState2.isRotating;
    }

    /** The match is left for good (replay end, external menu): the result becomes the match result. */
    public static void finishTurn() {
        GameState2.exitRequested = false;
        GameState2.exitRequested2 = false;
    }

    /** Pause menu 3 and 204: the background worker (sound thread) is let run one step. */
    public static void pollWorker() {
        Thread.yield();
    }

    /** 204 and 206: the external component's screens keep the canvas as it is. */
    public static void doNothing(int screen) {
        GameState2.changed = false;
    }

    /** Main menu 101: the hint under the menu follows the highlighted row (strings 588+). */
    public static void updateTitleMenu() {
        if (GameState2.pendingAction != -1) {
            GameFlow.processPendingAction();
        }
    }

    /** Hub 500: the hidden test mode (extendedMode) cheat flag follows the # key. */
    public static void updateMlCheatMode() {
        if (GameState2.extendedMode && GameState2.isKeyHeld(512)) {
            GameState2.cheatFlag = !GameState2.cheatFlag;
        }
    }

    /** A forced exit from a message box: the screen fades and goes to screen target. */
    public static void startTransition(int step, int frames, int color, int target) {
        GameState2.scrollDelay = frames;
        GameFlow.applyState(target);
    }

    /** Career quit (500 Yes): the career in memory ends; the menus start again. */
    public static void restartGame() {
        startBooster();
        // The career's squads give way to /d's and the editor's (as on leaving 141, with the boot's name lists).
        GameRenderer.resetArrays(1);
        GameState2.dbPageTable = GameState2.accessRecord(false, GameState2.dbPageTable, "db_pt");
        GameState2.dbFontTable = GameState2.accessRecord(false, GameState2.dbFontTable, "db_ft");
        GameState2.dbMaterialTable = GameState2.accessRecord(false, GameState2.dbMaterialTable, "db_tf");
        GameRenderer.buildNames();
        GameRenderer.buildIndex();
    }

    /**
     * 124 Yes during a local match: the match ends and the menus take over, through the loader of
     * state 5, which opens nextScreen.
     */
    public static void returnFromMultiplayer() {
        GameState2.exitRequested2 = false;
        GameState2.fastForward = false;
        GameScreens.setState(5);
    }

    /** End of setupStage: no earlier stage result is left pending. */
    public static void resetStates() {
        GameState2.fastMode = false;
        GameState2.needsRefresh = false;
        // The slots of the competition, empty (-1); the custom tournament's 760 clears them before drawing.
        if (GameState2.activeCards == null) {
            prepareTiles();
        }
    }

    // ------------------------------------------------------------------ names of the custom squad

    /** Players in the custom squad (ahData: 140-byte header, 30 rows of 39 bytes). */
    public static int playerCount() {
        int n = 0;
        while (n < 30 && GameState2.ahData[140 + n * 39 + 17] != 0) {
            n++;
        }
        return n;
    }

    /** Name of row slot of the custom squad (row bytes 17..38). */
    public static String nameAt(int slot) {
        StringBuffer b = new StringBuffer();
        int at = 140 + slot * 39 + 17;
        for (int i = 0; i < 22 && GameState2.ahData[at + i] != 0; i++) {
            b.append((char) (GameState2.ahData[at + i] & 0xff));
        }
        return b.toString();
    }

    /** Player names of team 204 (the custom squad). */
    public static String getSpecialName(int entry) {
        return nameAt(entry);
    }

    /** Header of the custom squad: its name (bytes 0..19). */
    public static String nextSeed() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < 20 && GameState2.ahData[i] != 0; i++) {
            b.append((char) (GameState2.ahData[i] & 0xff));
        }
        return b.length() == 0 ? GameState2.unitNames[204] : b.toString();
    }

    /** Players of the custom squad. */
    public static int nextCount() {
        return playerCount();
    }

    /** Player name from a name id and its variant (the record's name parts). */
    public static String lookupName(int base, int variant) {
        return GameActions.buildName(base, variant);
    }

    /** The byte mean of a stat column (GameRenderer.loadBaseStats); 0 marks an empty slot, left out. */
    public static byte averageIconBytes(int[] values) {
        int sum = 0;
        int count = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] != 0) {
                sum += values[i];
                count++;
            }
        }
        return (byte) (count == 0 ? 0 : sum / count);
    }

    /**
     * Team pick 103: an empty cell or a team outside the 205 teams cannot be taken, nor one of the
     * 204 database teams whose unlock flag (byte 2 + team of /d, flagArray, read by
     * GameRenderer.buildIndex2) is not set. The custom team 204 has no flag: it is taken only
     * while a custom team is saved (isSaved, as 102 reads it), for without one it has no squad.
     */
    public static boolean isLocked(int team) {
        return team < 0 || team > 204 || (team < 204 ? !GameState2.flagArray[team] : !GameState2.isSaved);
    }

    /** After 103 each frame: in the 121-match mode the highlighted team is the player's. */
    public static void updateSelection() {
        if (GameState2.gameMode2 == 5 && GameState2.dYIndex == 0) {
            GameState2.activeBase = GameState2.gridCounts[0];
        }
    }

    /** 503: the highlighted player's value under the list. */
    public static void showBonus() {
        if (GameState2.gameMode2 != 6) {
            return;
        }
        GameState2.drawText(GameState2.screenGraphics, portraitLabel(playerValue(0, GameState2.activeIndex)), 300, 196, 1, 4, 0);
    }

    // ------------------------------------------------------------------ overview pages (114/126/1000)

    /** Score line of the match (106 score-only view). */
    public static void drawScoreBoard(int x, int y, int w, int h) {
        Graphics g = GameState2.screenGraphics;
        GameScreens.drawBorderBox(x, y, w, h);
        GameState2.drawText(g, GameState2.hLabels[0], x + 8, y + 6, 1, 1, 0);
        GameState2.drawText(g, GameState2.hLabels[1], x + w - 8, y + 6, 1, 4, 0);
        GameState2.drawText(g, BattleEngine.currentArmy.actionCount + GameState2.getStringAt(932) + BattleEngine.active.actionCount, x + w / 2, y + 6, 2, 2, 0);
    }

    /** Results of the round just played (qShorts). */
    public static void drawResults() {
        Graphics g = GameState2.screenGraphics;
        GameScreens.drawBorderBox(8, 38, 302, 108);
        int n = fixtureCount();
        for (int i = 0; i < n && i < 6; i++) {
            int idx = GameState2.cursorCount + i;
            if (idx >= n) {
                break;
            }
            int y = 44 + i * 16;
            int a = GameState2.qShorts[idx << 2];
            int b = GameState2.qShorts[(idx << 2) + 1];
            int color = a == GameState2.eaIndex || b == GameState2.eaIndex ? 2 : 0;
            GameState2.drawText(g, GameState2.unitNames[GameState2.activeCards[a]], 140, y, 1, 4, color);
            GameState2.drawText(g, GameState2.qShorts[(idx << 2) + 2] + GameState2.getStringAt(932) + GameState2.qShorts[(idx << 2) + 3], 160, y, 1, 2, color);
            GameState2.drawText(g, GameState2.unitNames[GameState2.activeCards[b]], 180, y, 1, 1, color);
        }
    }

    static void drawFinal(int title) {
        Graphics g = GameState2.screenGraphics;
        GameScreens.drawBorderBox(8, 38, 302, 108);
        GameState2.drawText(g, GameState2.getStringAt(title), 160, 60, 2, 2, 0);
        drawScoreBoard(40, 90, 240, 30);
    }

    /** Career final won / lost / drawn (result codes 100..102). */
    public static void drawFinalWin() {
        drawFinal(239);
    }

    public static void drawFinalLoss() {
        drawFinal(240);
    }

    public static void drawFinalDraw() {
        drawFinal(238);
    }

    /** The table of the group or division the player is in. */
    public static void drawStandingsResult() {
        int first;
        int n;
        if (GameState2.gameMode2 == 2) {
            first = divisionStart();
            n = divisionSize();
        } else if (GameState2.gameMode2 == 8) {
            n = challengeGroupSize();
            first = GameState2.eaIndex / n * n;
        } else {
            n = 4;
            first = (GameState2.activeIndex % (GameState2.pageSize >> 2 > 0 ? GameState2.pageSize >> 2 : 1)) << 2;
        }
        int[] order = rankSlots(first, n);
        Graphics g = GameState2.screenGraphics;
        GameScreens.drawBorderBox(8, 38, 302, 108);
        for (int i = 0; i < 6 && GameState2.cursorCount + i < n; i++) {
            int s = order[GameState2.cursorCount + i];
            int y = 44 + i * 16;
            int color = s == GameState2.eaIndex ? 2 : 0;
            byte[] t = GameState2.cardTiles[s];
            GameState2.drawText(g, String.valueOf(GameState2.cursorCount + i + 1), 16, y, 1, 1, color);
            GameState2.drawText(g, GameState2.unitNames[GameState2.activeCards[s]], 34, y, 1, 1, color);
            GameState2.drawText(g, String.valueOf(t[2] + t[3] + t[4]), 200, y, 1, 4, color);
            GameState2.drawText(g, String.valueOf(readDiff(s)), 250, y, 1, 4, color);
            GameState2.drawText(g, String.valueOf(t[1]), 300, y, 1, 4, color);
        }
    }

    /** Career league table (the competition the globals point at). */
    public static void drawLeagueResult() {
        drawTable(GameState2.cardTiles, GameState2.activeCards, GameState2.stepLimit > 0 ? GameState2.stepLimit : GameState2.pageSize, GameState2.eaIndex);
    }

    /** The knockout bracket, the round being played first. */
    public static void drawRoundResult() {
        Graphics g = GameState2.screenGraphics;
        GameScreens.drawBorderBox(8, 38, 302, 108);
        int k = 0;
        while (k < 3 && GameState2.mShorts[KO_OFFSETS[k + 1]] != -1) {
            k++;
        }
        int size = KO_OFFSETS[k + 1] - KO_OFFSETS[k];
        for (int i = 0; i < (size >> 1) && i < 6; i++) {
            int a = GameState2.mShorts[KO_OFFSETS[k] + 2 * i];
            int b = GameState2.mShorts[KO_OFFSETS[k] + 2 * i + 1];
            if (a == -1 || b == -1 || GameState2.activeCards[a] == -1 || GameState2.activeCards[b] == -1) {
                continue;
            }
            int y = 44 + i * 16;
            int color = a == GameState2.eaIndex || b == GameState2.eaIndex ? 2 : 0;
            GameState2.drawText(g, GameState2.unitNames[GameState2.activeCards[a]], 150, y, 1, 4, color);
            GameState2.drawText(g, GameState2.getStringAt(933), 160, y, 1, 2, 0);
            GameState2.drawText(g, GameState2.unitNames[GameState2.activeCards[b]], 170, y, 1, 1, color);
        }
    }

    /** 301 in the manager career: the clubs of the league and their strength. */
    public static void drawCupTeamList() {
        drawTable(GameState2.cardTilesA, GameState2.bShorts, GameState2.isFilled ? 20 : 12, GameState2.eShort);
    }
}
