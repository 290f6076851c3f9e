import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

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
     * format byte, the won, drawn and lost counters of the 205 teams (aaData, 3 bytes a team,
     * 617 bytes), the trophy cabinet of screen 125 (slotColumns, 11 competitions of 3 bytes: won
     * flag 1, then the winning team little-endian), then one byte for each toggle of screen 120:
     * rows 0, 1 and 2, and row 3, which GameFlow.togglePause flips and which is also the answer
     * to the sound question of state 9 (autoPlay, the sound switch).
     */
    private static final int PROGRESS_TEAMS = 1;
    private static final int PROGRESS_TROPHIES = PROGRESS_TEAMS + 617;
    private static final int PROGRESS_TOGGLES = PROGRESS_TROPHIES + 33;
    private static final int PROGRESS_SIZE = PROGRESS_TOGGLES + 4;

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
        for (int i = 0; i < GameState2.aaData.length; i++) {
            GameState2.aaData[i] = 0;
        }
        for (int i = 0; i < GameState2.slotColumns.length; i++) {
            GameState2.slotColumns[i] = 0;
        }
    }

    private static byte[] packProgress() {
        byte[] data = new byte[PROGRESS_SIZE];
        data[0] = RECORD_FORMAT;
        System.arraycopy(GameState2.aaData, 0, data, PROGRESS_TEAMS, 617);
        System.arraycopy(GameState2.slotColumns, 0, data, PROGRESS_TROPHIES, 33);
        data[PROGRESS_TOGGLES] = (byte) (GameState2.isVisible ? 1 : 0);
        data[PROGRESS_TOGGLES + 1] = (byte) (GameState2.isRepeating ? 1 : 0);
        data[PROGRESS_TOGGLES + 2] = (byte) (GameState2.isDragging ? 1 : 0);
        data[PROGRESS_TOGGLES + 3] = (byte) (GameState2.autoPlay ? 1 : 0);
        return data;
    }

    private static void unpackProgress(byte[] data) {
        if (data.length < PROGRESS_SIZE || data[0] != RECORD_FORMAT) {
            return;
        }
        System.arraycopy(data, PROGRESS_TEAMS, GameState2.aaData, 0, 617);
        System.arraycopy(data, PROGRESS_TROPHIES, GameState2.slotColumns, 0, 33);
        GameState2.isVisible = data[PROGRESS_TOGGLES] == 1;
        GameState2.isRepeating = data[PROGRESS_TOGGLES + 1] == 1;
        GameState2.isDragging = data[PROGRESS_TOGGLES + 2] == 1;
        GameState2.autoPlay = data[PROGRESS_TOGGLES + 3] == 1;
    }

    /**
     * Closes the record store left open, if any (the exit path). accessRecord closes its own
     * store, so this only matters after a direct RecordStore use such as state 9's.
     */
    static void closeRecords() {
        try {
            if (GameState2.recordStore != null) {
                GameState2.recordStore.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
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
     * offers, the history and the cup state. A save writes each field and a load assigns it back
     * in the same order, so the two always agree. The options and progress record (aaData,
     * slotColumns) is not part of it.
     */
    private static void syncState() throws IOException {
        GameState2.gridCounts = syncInts(GameState2.gridCounts);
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
                Car.uiSprites.renderer.draw(GameState2.screenGraphics, 78, 0, 24, y - 8, 0, 0);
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
     * 206: part 0, 1 and 2 are the kit's colours and 3 the accent, as GameRenderer.loadSpecies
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
}
