/*
 * Keeps application settings in static fields and stores them, along with named data blobs, in
 * MIDP record stores. Every public method first calls initClass, which runs staticInit once to
 * fill the store-name, store-code and data-name tables and to set default values. A save goes
 * through writeRecords, which builds a header keyed by a numeric id or by a name. It then finds
 * the records that already hold that key and has writeChunks split the data by a 10240-byte chunk
 * size, one record per chunk. A load goes through readRecords, which finds the same records
 * ordered by chunk index; assembleRecords then strips each header and joins the payloads. Stores
 * are opened within a call rather than kept in a field.
 */
package bain.a;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import runtime.RecordStoreAccess;


/**
 * Holds all state in static fields; an instance carries nothing of its own.
 */
public final class ar {
	/**
	 * Indexed by use: 0 holds the id-keyed records (state, block, account, cd, times), 1
	 * bookmarks, 2 DataEntry records, and 3 both history and downloads.
	 */
	public static String[] storeNames;
	/**
	 * Ids written into id headers: index 0 keys the state record, 1 the block, 2 the account, 4 cd
	 * and 5 the times.
	 */
	private static byte[] storeCodes;
	/**
	 * Names written into name headers; index 0 keys bookmarks, 1 history and 2 downloads.
	 */
	private static String[] dataNames;
	public static byte version;
	public static byte mode;
	public static byte kind;
	public static byte limit;
	public static byte slot;
	public static byte phase;
	public static byte revision;
	public static boolean enabled;
	public static boolean dirty;
	public static byte reserveA;
	public static byte reserveB;
	public static byte reserveC;
	public static byte count;
	public static byte reserveD;
	public static byte reserveE;
	public static boolean autoClean;
	public static boolean autoSave;
	public static boolean autoLoad;
	public static boolean locked;


	public static byte flagA;
	public static byte flagB;
	public static byte flagC;
	private static byte flagD;


	/**
	 * Written and read together with expiryMillis as two longs by saveTimes and loadTimes.
	 */
	private static long lastSync;
	/**
	 * staticInit sets this to 24 * 3600 * 1000 = 86400000 ms, which is one day.
	 */
	public static long expiryMillis;

	// Record header type (first header byte): keyed by a numeric id or by a name.
	private static final byte A_ID = 0;
	private static final byte A_NAME = 1;
	/**
	 * Chunk size passed to StringUtils.split in writeChunks.
	 */
	private static final int MAX_CHUNK_SIZE = 10240;

	/**
	 * Constructing an instance only makes sure static initialisation has run.
	 */
	public ar() {
		initClass();
	}

	/**
	 * Stores the 23-byte image from packState under the id in storeCodes[0], reusing any records
	 * already holding that id.
	 */
	public static final boolean saveState(){
		initClass();
		return writeRecords(storeNames[0], makeIdHeader(storeCodes[0]), packState());
	}

	/**
	 * Stores the caller's bytes as given under storeCodes[1]; a null array makes writeRecords
	 * return false.
	 */
	public static final synchronized boolean saveBlock(byte[] data) {
		initClass();
		return writeRecords(storeNames[0], makeIdHeader(storeCodes[1]), data);
	}

	/**
	 * The record holds the code and the PIN as length-prefixed byte strings built by packAccount.
	 */
	public static final synchronized boolean saveAccount() {
		initClass();
		return writeRecords(storeNames[0], makeIdHeader(storeCodes[2]), packAccount());
	}

	/**
	 * The record is 16 bytes: lastSync, then expiryMillis.
	 */
	public static final synchronized boolean saveTimes() {
		initClass();
		return writeRecords(storeNames[0], makeIdHeader(storeCodes[5]), packTimes());
	}

	/**
	 * Defaults are applied in memory first and then persisted, so the saved image matches the
	 * reset values.
	 */
	public static final synchronized void resetSettings(){
		initClass();
		applyDefaults();
		saveState();
	}

	/**
	 * Bookmarks are keyed by name in store 1, so they live apart from the id-keyed settings in
	 * store 0.
	 */
	public static final synchronized boolean saveBookmarks(byte[] data) {
		initClass();
		return writeRecords(storeNames[1], makeNameHeader(dataNames[0]), data);
	}

	/**
	 * History and downloads share store 3 and are told apart only by their name headers.
	 */
	public static final synchronized boolean saveHistory(byte[] data) {
		initClass();
		return writeRecords(storeNames[3], makeNameHeader(dataNames[1]), data);
	}

	public static final synchronized boolean saveDownloads(byte[] data) {
		initClass();
		return writeRecords(storeNames[3], makeNameHeader(dataNames[2]), data);
	}

	/**
	 * cd data is keyed by id storeCodes[4] in store 0.
	 */
	public static final synchronized boolean saveCd(byte[] data) {
		initClass();
		return writeRecords(storeNames[0], makeIdHeader(storeCodes[4]), data);
	}

	/**
	 * Serialises the entry as a UTF string, an int length and the raw bytes, and stores it in
	 * storeNames[2] under a name header built from entry.name. A null or empty name yields a null
	 * header, so writeRecords returns false.
	 */
	public static final synchronized boolean saveEntry(DataEntry entry) {
		initClass();
		if (entry == null) {
			return false;
		} else {
			ByteArrayOutputStream baos = null;
			DataOutputStream dos = null;
			byte[] data = null;
			try {
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);
				dos.writeUTF(entry.text);
				// Bytes are written only when data is a byte array and type is not 1; otherwise a
				// zero length is stored, and loadEntry then gets an empty array.
				byte[] abData = (entry.data instanceof byte[] && entry.type != 1) ? (byte[]) entry.data : new byte[0];
				dos.writeInt(abData.length);
				dos.write(abData, 0, abData.length);
				data = baos.toByteArray();
			} catch (Exception e) {
			} finally {
				try {
					baos.close();
				} catch (IOException ignored) {
				}
				try {
					dos.close();
				} catch (IOException ignored) {
				}
			}
			// If serialising threw, data is still null here and writeRecords returns false.
			return writeRecords(storeNames[2], makeNameHeader(entry.name), data);
		}
	}

	/**
	 * Sets the same defaults as staticInit except that it also clears AccountPrefs and derives
	 * count from Choices; for example, 5 items give count 4. slot, lastSync and expiryMillis are
	 * left untouched.
	 */
	private static synchronized void applyDefaults() {
		AccountPrefs.setCode("");
		AccountPrefs.setPin("");
		AccountPrefs.setLabel("");
		AccountPrefs.setNote("");
		version = 0;
		mode = 3;
		kind = 1;
		limit = 4;
		reserveC = 0;
		phase = 1;
		enabled = true;
		dirty = false;
		reserveD = 0;
		autoClean = true;
		autoSave = true;
		autoLoad = true;
		locked = false;
		reserveE = 1;
		flagA = 0;
		flagB = 1;
		reserveA = 0;
		reserveB = 0;
		count = (byte) (Choices.getItems().length - 1);
		flagD = 1;
		flagC = 0;
		revision = 1;
		StringUtils.reset();
	}

	// Runs staticInit once; other threads wait while it is in progress.
	public static void initClass() {
		try {
			if (initState == STATE_DONE) {
				return;
			}
			// A reentrant call from the thread that is running staticInit returns at once, so
			// staticInit code that calls back into this class does not block on itself.
			if (initThread == Thread.currentThread()) {
				return;
			}
			// Waiting threads block on this lock object until the state leaves BUSY.
			Class lock = RecordStoreAccess.findClass("bain.a.ar", -123, 0);
			synchronized (lock) {
				while (initState == STATE_BUSY) {
					try {
						lock.wait();
					} catch (InterruptedException ignored) {
					}
				}
				if (initState == STATE_DONE) {
					return;
				}
				// Once staticInit has failed, every later call fails too instead of retrying.
				if (initState == STATE_ERROR) {
					// This checked exception is caught by the outer catch and rethrown unchecked
					// through rethrow.
					throw new Exception();
				}
				// Claimed under the lock, so only one thread runs staticInit.
				initState = STATE_BUSY;
				initThread = Thread.currentThread();
			}
			try {
				staticInit();
			} catch (Exception exception) {
				// ERROR is recorded before waiters are woken, so each of them sees it and throws
				// as well.
				initState = STATE_ERROR;
				exception.printStackTrace();
			}
			if (initState == STATE_ERROR) {
				synchronized (lock) {
					initThread = null;
					lock.notifyAll();
				}
				throw new RuntimeException();
			}
			// DONE is published under the lock before notifyAll, so woken threads return instead
			// of starting staticInit again.
			synchronized (lock) {
				initState = STATE_DONE;
				lock.notifyAll();
			}
			RecordStoreAccess.pause(10, -123, 0);
			initThread = null;
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}

	/**
	 * State 0, meaning not started, is the initial value and the value cleanup restores.
	 */
	private static final int STATE_DONE = 2;
	private static final int STATE_BUSY = 1;
	private static final int STATE_ERROR = 3;
	public static int initState;
	public static Thread initThread;


	/**
	 * Zeroes every field, including initState, so the next public call runs staticInit again and
	 * rebuilds the tables.
	 */
	public static void cleanup() {
		storeNames = null;
		storeCodes = null;
		dataNames = null;
		version = 0;
		mode = 0;
		kind = 0;
		limit = 0;
		slot = 0;
		revision = 0;
		phase = 0;
		enabled = false;
		dirty = false;
		reserveA = 0;
		reserveB = 0;
		reserveC = 0;
		count = 0;
		reserveD = 0;
		reserveE = 0;
		autoClean = false;
		autoSave = false;
		autoLoad = false;
		locked = false;
		flagA = 0;
		flagB = 0;
		flagC = 0;
		flagD = 0;
		lastSync = 0;
		expiryMillis = 0;
		initState = 0;
		initThread = null;
	}

	/**
	 * count starts at -1 here; applyDefaults or loadState replaces it.
	 */
	public static void staticInit() {
		storeNames = new String[] {"A", "B", "C", "D"};
		storeCodes = new byte[] {100, 101, 102, 103, 104, 105};
		dataNames = new String[] {"bookmark", "history", "download", "cd"};
		version = 0;
		mode = 3;
		kind = 1;
		limit = 4;
		slot = 0;
		phase = 1;
		revision = 1;
		enabled = true;
		dirty = false;
		reserveA = 0;
		reserveB = 0;
		reserveC = 0;
		count = -1;
		reserveD = 0;
		reserveE = 1;
		autoClean = true;
		autoSave = true;
		autoLoad = true;
		locked = false;
		flagA = 0;
		flagB = 1;
		flagC = 0;
		flagD = 1;
		lastSync = 0;
		expiryMillis = 24L * 3600L * 1000L;
	}

	/**
	 * Copies bytes back in the order packState wrote them; a byte equal to 1 means true and any
	 * other value means false.
	 */
	public static final synchronized boolean loadState(){
		initClass();
		try{
			byte[] data = readRecords(storeNames[0], storeCodes[0], null);
			if (data == null) return false;
			version = data[0];
			mode = data[1];
			kind = data[2];
			limit = data[3];
			slot = data[4];
			phase = data[5];
			enabled = data[6] == 1;
			dirty = data[7] == 1;
			reserveA = data[8];
			reserveB = data[9];
			reserveC = data[10];
			count = data[11];
			reserveD = data[12];
			reserveE = data[13];
			autoClean = data[14] == 1;
			autoSave = data[15] == 1;
			autoLoad = data[16] == 1;
			locked = data[17] == 1;
			flagA = data[18];
			flagB = data[19];
			flagC = data[20];
			flagD = data[21];
			revision = data[22];
		}catch(Exception ignored){
		}
		return true;
	}

	public static final synchronized byte[] loadBlock() {
		initClass();
		return readRecords(storeNames[0], storeCodes[1], null);
	}

	/**
	 * Reads the packAccount layout: a length byte and the code bytes, then a length byte and the
	 * PIN bytes. A zero length leaves that pref unchanged. For example, code "ab" and PIN "1" are
	 * stored as [2,'a','b',1,'1'], so i becomes 3 and the PIN is read from offset 4.
	 */
	public static final synchronized boolean loadAccount() {
		initClass();
		byte[] data = readRecords(storeNames[0], storeCodes[2], null);
		if (data == null) {
			return false;
		} else {
			int i = 0;
			if (data[0] == 0) {
				i++;
			} else {
				AccountPrefs.setCode(new String(data, 1, data[0]));
				i = data[0] + 1;
			}
			if (data[i] != 0) {
				AccountPrefs.setPin(new String(data, i + 1, data[i]));
			}
			return true;
		}
	}

	/**
	 * Reads the two 8-byte longs that packTimes wrote at offsets 0 and 8.
	 */
	public static final synchronized boolean loadTimes() {
		initClass();
		byte[] data = readRecords(storeNames[0], storeCodes[5], null);
		if (data == null) {
			return false;
		} else {
			lastSync = StringUtils.readLong(data, 0);
			expiryMillis = StringUtils.readLong(data, 8);
			return true;
		}
	}

	/**
	 * Passing -1 as the code selects lookup by name.
	 */
	public static final synchronized byte[] loadBookmarks() {
		initClass();
		return readRecords(storeNames[1], (byte) -1, dataNames[0]);
	}

	public static final synchronized byte[] loadHistory() {
		initClass();
		return readRecords(storeNames[3], (byte) -1, dataNames[1]);
	}

	public static final synchronized byte[] loadDownloads() {
		initClass();
		return readRecords(storeNames[3], (byte) -1, dataNames[2]);
	}

	public static final synchronized byte[] loadCd() {
		initClass();
		return readRecords(storeNames[0], storeCodes[4], null);
	}

	/**
	 * Reverses saveEntry's layout; the name comes from the argument because it is not stored in
	 * the payload. If parsing throws, the entry is returned with whatever fields were already set.
	 */
	public static final synchronized DataEntry loadEntry(String name) {
		initClass();
		if (name == null) return null;

		DataEntry entry;
		byte[] data = readRecords(storeNames[2], (byte) -1, name);
		if (data == null) return null;

		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		entry = new DataEntry();
		try {
			entry.name = name;
			entry.text = dis.readUTF();
			data = new byte[dis.readInt()];
			dis.read(data);
			entry.data = data;
		} catch (Exception ignored) {
		} finally {
			try {
				bais.close();
			} catch (IOException ignored) {
			}
			try {
				dis.close();
			} catch (Exception ignored) {
			}
		}
		return entry;
	}

	/**
	 * Collects the distinct names in storeNames[2] and loads each one with loadEntry, which
	 * reopens the store for every name. Names whose entry cannot be read are left out of the
	 * cache. An empty store makes listKeys return null, so the method returns false.
	 */
	public static final synchronized boolean loadAllEntries(Hashtable cache) {
		initClass();
		if (cache == null) {
			return false;
		} else {
			String[] keys = listKeys(storeNames[2]);
			if (keys == null) {
				return false;
			} else {
				for (int i = 0; i < keys.length; i++) {
					DataEntry entry;
					if ((entry = loadEntry(keys[i])) != null) cache.put(keys[i], entry);
				}
				return true;
			}
		}
	}

	/**
	 * Removes every DataEntry record together with its store.
	 */
	public static final synchronized boolean clearEntries() {
		initClass();
		return deleteStore(storeNames[2]);
	}

	// Opens the store; on a failure other than "not found" it deletes the store and tries once more.
	private static synchronized RecordStore openStore(String name) {
		RecordStore rs = null;
		boolean retried = false;
		while (true) {
			try {
				rs = RecordStoreAccess.openRecordStore(name, true, 0, false, -123, 0);
				break;
			} catch (RecordStoreNotFoundException notFound) {
				// A missing store returns null without a retry.
				break;
			} catch (Exception exception) {
				if (retried) break;
				// retried limits the delete-and-reopen path to one attempt; a second failure
				// leaves rs null.
				retried = true;
				try {
					closeStore(null);
				} catch (Exception ignored) {
				}
				try {
					RecordStoreAccess.deleteRecordStore(name, -123, 0);
				} catch (Exception ignored) {
				}
			}
		}
		return rs;
	}

	/**
	 * A null handle is ignored and close errors are swallowed, so callers can pass the result of
	 * openStore directly.
	 */
	private static synchronized void closeStore(RecordStore rs) {
		if (rs == null) return;
		try {
			rs.closeRecordStore();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Deletes each record first and then the store itself; the result reflects only the final
	 * store deletion.
	 */
	private static synchronized boolean deleteStore(String name) {
		if (name == null) {
			return false;
		} else {
			RecordStore rs = null;
			try {
				RecordEnumeration renum;
				if ((rs = openStore(name)) != null && (renum = rs.enumerateRecords(null, null, false)) != null) {
					for (int i = 0, len = renum.numRecords(); i < len; i++) {
						rs.deleteRecord(renum.nextRecordId());
					}
				}
			} catch (Exception ignored) {
			} finally {
				closeStore(rs);
			}
			try {
				RecordStoreAccess.deleteRecordStore(name, -123, 0);
				return true;
			} catch (Exception ignored) {
			}
			return false;
		}
	}

	// 0: not enough space left, 1: enough space, 2: store not open.
	private static synchronized int checkSpace(RecordStore rs, int n) {
		try {
			int sizeLeft = rs.getSizeAvailable();
			// A margin of 3 KB (3072 bytes) is kept. For example, with 10000 bytes free, a request
			// for 7000 returns 0 because 10000 <= 10072.
			if (sizeLeft <= n + 3 * 1024) {
				return 0;
			} else {
				return 1;
			}
		} catch (RecordStoreNotOpenException rsnoe) {
			return 2;
		}
	}

	/**
	 * Returns the space still available in the store, or 0 if it cannot be opened.
	 */
	public static synchronized int getStoreSize(String name) {
		initClass();
		int size = 0;
		RecordStore rs = openStore(name);
		try {
			if (rs != null) {
				size = rs.getSizeAvailable();
			}
		} catch (Exception ignored) {
		} finally {
			closeStore(rs);
		}
		return size;
	}

	private static synchronized byte[] readRecord(RecordStore rs, int id) throws Exception {
		return rs.getRecord(id);
	}

	private static synchronized void appendRecord(RecordStore rs, byte[] data) throws Exception {
		rs.addRecord(data, 0, data.length);
	}

	private static synchronized void writeRecord(RecordStore rs, byte[] data, int id) throws Exception {
		rs.setRecord(id, data, 0, data.length);
	}

	private static synchronized void deleteRecord(RecordStore rs, int id) throws Exception {
		rs.deleteRecord(id);
	}

	/**
	 * Takes the key from the header it is about to write, finds the existing records for that key,
	 * and lets writeChunks overwrite, extend or trim them.
	 */
	private static synchronized boolean writeRecords(String name, byte[] header, byte[] data) {
		if (StringUtils.isEmpty(name) || header == null || data == null) return false;
		RecordStore rs;
		if ((rs = openStore(name)) == null) return false;
		byte id = -1;
		String uniqueName = null;
		if (readType(header) == A_ID) {
			id = readId(header);
		} else if (header[0] == A_NAME) {
			uniqueName = readName(header);
		}
		// recordIds is null for a key not yet stored, which makes writeChunks append every chunk.
		int[] recordIds = findRecordIds(id, uniqueName, rs);
		boolean result = writeChunks(recordIds, header, data, rs);
		closeStore(rs);
		return result;
	}

	private static synchronized byte[] readRecords(String name, byte storeCode, String uniqueName) {
		// Only one kind of key may be given: a code other than -1 together with a non-empty name
		// is rejected.
		if (StringUtils.isEmpty(name) || (storeCode != -1 && StringUtils.isNotEmpty(uniqueName))) return null;
		int[] recordIds = null;
		RecordStore rs;
		if ((rs = openStore(name)) == null) return null;
		if ((recordIds = findRecordIds(storeCode, uniqueName, rs)) == null) {
			closeStore(rs);
			return null;
		}
		byte[] abData = assembleRecords(recordIds, rs);
		closeStore(rs);
		return abData;
	}

	// Joins the payloads of the given records, skipping each record's header.
	private static synchronized byte[] assembleRecords(int[] uids, RecordStore rs) {
		if (uids == null || rs == null) return null;
		// The header length comes from the first record: 4 for an id header, or 4 plus the name
		// length for a name header, e.g. 4 + 8 = 12 for "bookmark". Every chunk of a key carries
		// the same header, so one length serves them all.
		int headerLength = 4;
		byte[] header;
		try {
			header = readRecord(rs, uids[0]);
			if (readType(header) == A_NAME) {
				headerLength += header[3];
			}
		} catch (Exception exception) {
			return null;
		}
		byte[][] results = new byte[uids.length][];
		int resultSize = 0;
		try {
			for (int i = 0; i < uids.length; i++) {
				byte[] record = readRecord(rs, uids[i]);
				results[i] = new byte[record.length - headerLength];
				resultSize += results[i].length;
				System.arraycopy(record, headerLength, results[i], 0, results[i].length);
			}
		} catch (Exception exception) {
			// A chunk that cannot be read fails the whole value, as the first header read does.
			return null;
		}
		// The payloads are joined in the order of uids, which findRecordIds sorts by chunk index.
		byte[] abAll = new byte[resultSize];
		int offset = 0;
		for (int i = 0; i < results.length; i++) {
			System.arraycopy(results[i], 0, abAll, offset, results[i].length);
			offset += results[i].length;
		}
		return abAll;
	}

	/**
	 * Scans every record and collects each distinct name found in name headers, skipping id-keyed
	 * records. Returns null when no name is found.
	 */
	private static synchronized String[] listKeys(String name) {
		if (name == null) return null;
		RecordStore rs;
		if ((rs = openStore(name)) == null) return null;
		String[] abKeys = null;
		Hashtable ht = new Hashtable();
		try {
			RecordEnumeration renum;
			if ((renum = rs.enumerateRecords(null, null, false)) == null) return null;
			for (int i = 0, len = renum.numRecords(); i < len; i++) {
				int id = renum.nextRecordId();
				byte[] data = rs.getRecord(id);
				if (readType(data) == A_NAME) {
					String key = readName(data);
					// A multi-chunk value repeats its name in every chunk, so the table removes
					// the duplicates.
					if (!ht.containsKey(key)) ht.put(key, key);
				}
			}
			if (!ht.isEmpty()) {
				abKeys = new String[ht.size()];
				Enumeration elem = ht.elements();
				for (int j = 0; elem.hasMoreElements();) {
					abKeys[j++] = (String) elem.nextElement();
				}
			}
		} catch (Exception exception) {
		}
		closeStore(rs);
		return abKeys;
	}

	// Returns the ids of the matching records ordered by chunk index.
	private static synchronized int[] findRecordIds(byte storeCode, String uniqueName, RecordStore rs) {
		// A search needs one key: a code, where -1 means none, or a non-empty name.
		if (rs == null || (storeCode != -1 && StringUtils.isNotEmpty(uniqueName))) {
			return null;
		} else {
			Vector vRids = new Vector();
			byte[] data;
			try {
				RecordEnumeration renum;
				if ((renum = rs.enumerateRecords(null, null, false)) == null) return null;
				for (int i = 0, len = renum.numRecords(); i < len; i++) {
					int id = renum.nextRecordId();
					data = rs.getRecord(id);
					byte type = readType(data);
					boolean append = false;
					if (type == A_ID && storeCode != -1) {
						if (readId(data) == storeCode) {
							append = true;
						}
					} else if (type == A_NAME && StringUtils.isNotEmpty(uniqueName)) {
						if (uniqueName.equals(readName(data))) {
							append = true;
						}
					} else continue;
					// Each match keeps its record id together with the chunk index from header
					// byte 2.
					if (append) vRids.addElement(new int[] {id, data == null ? 0 : data[2]});
					// The scan stops once the matches reach the chunk count in a matching record's
					// header; other keys' records never stop it. For a 3-chunk value it stops
					// after the third match, so later records are not read.
					if (append && vRids.size() >= readChunkCount(data)) break;
				}
			} catch (Exception exception) {
			}
			if (vRids.size() == 0) return null;
			int size = vRids.size();
			int[][] aabRids = new int[size][];
			for (int i = 0; i < size; i++) {
				aabRids[i] = (int[]) vRids.elementAt(i);
			}
			// Sorts by chunk index in descending order; the copy below reverses that to ascending.
			// For example, indices 1, 0, 2 sort to 2, 1, 0 and come out as the ids for chunks 0,
			// 1, 2.
			for (int i = 0; i < size - 1; i++) {
				for (int j = i + 1; j < size; j++) {
					if (aabRids[i][1] >= aabRids[j][1]) continue;
					int swapId = aabRids[i][0];
					int swapIndex = aabRids[i][1];
					aabRids[i][0] = aabRids[j][0];
					aabRids[i][1] = aabRids[j][1];
					aabRids[j][0] = swapId;
					aabRids[j][1] = swapIndex;
				}
			}
			int ids[] = new int[size];
			for (int i = 0; i < size; i++) {
				ids[i] = aabRids[size - 1 - i][0];
			}
			return ids;
		}
	}

	// Splits the data into chunks and stores them, reusing, adding or deleting records as needed.
	private static synchronized boolean writeChunks(int[] recordIds, byte[] header, byte[] data, RecordStore rs) {
		if (header == null || data == null || rs == null) return false;
		// The estimate is ten headers plus the data; for example, a 12-byte header and 5000 bytes
		// of data ask for 5120 bytes plus the 3072-byte margin.
		if (checkSpace(rs, header.length * 10 + data.length) == 0) return false;
		byte[][] chunks = StringUtils.split(data, MAX_CHUNK_SIZE);
		boolean result = false;
		try {
			// The header array is reused: byte 1 gets the chunk count, and byte 2 gets each
			// chunk's index before it is joined to that chunk.
			header[1] = (byte) chunks.length;
			int i = 0;
			if (recordIds == null) {
				for (; i < chunks.length; i++) {
					header[2] = (byte) i;
					appendRecord(rs, StringUtils.concat(header, chunks[i]));
				}
			} else {
				// Existing records are reused in chunk order before any record is added or
				// deleted.
				for (; i < recordIds.length && i < chunks.length; i++) {
					header[2] = (byte) i;
					writeRecord(rs, StringUtils.concat(header, chunks[i]), recordIds[i]);
				}
				// For example, 3 old records and 1 new chunk: the first record is overwritten and
				// the other two are deleted. With 1 old record and 3 chunks, the record is
				// overwritten and chunks 1 and 2 are appended.
				if (recordIds.length != chunks.length) {
					if (i >= recordIds.length) {
						for (; i < chunks.length; i++) {
							header[2] = (byte) i;
							appendRecord(rs, StringUtils.concat(header, chunks[i]));
						}
					} else {
						for (; i < recordIds.length; i++) {
							deleteRecord(rs, recordIds[i]);
						}
					}
				}
			}
			// Reached only when every write succeeded; any store exception leaves result false.
			result = true;
		} catch (Exception ignored) {
		}
		return result;
	}

	// Header: type, chunk count, chunk index, id.
	private static synchronized byte[] makeIdHeader(byte storeCode) {
		// -1 means no code elsewhere, so it is refused as a header id.
		if (storeCode == -1) return null;
		byte[] abHeader = new byte[4];
		abHeader[0] = A_ID;
		// The chunk count and index set here are overwritten by writeChunks for each chunk.
		abHeader[1] = 1;
		abHeader[2] = 0;
		abHeader[3] = storeCode;
		return abHeader;
	}

	// Header: type, chunk count, chunk index, name length, name bytes.
	private static synchronized byte[] makeNameHeader(String name) {
		if (StringUtils.isEmpty(name)) return null;
		// The encoded name's byte length is kept in a single header byte.
		byte[] abName = name.getBytes();
		byte[] abHeader = new byte[4 + abName.length];
		abHeader[0] = A_NAME;
		abHeader[1] = 1;
		abHeader[2] = 0;
		abHeader[3] = (byte) abName.length;
		System.arraycopy(abName, 0, abHeader, 4, abName.length);
		return abHeader;
	}

	/**
	 * The byte order here defines the layout that loadState reads, so the two must change
	 * together.
	 */
	private static final synchronized byte[] packState() {
		byte[] data = new byte[23];
		data[0] = version;
		data[1] = mode;
		data[2] = kind;
		data[3] = limit;
		data[4] = slot;
		data[5] = phase;
		data[6] = enabled ? (byte) 1 : (byte) 0;
		data[7] = dirty ? (byte) 1 : (byte) 0;
		data[8] = reserveA;
		data[9] = reserveB;
		data[10] = reserveC;
		data[11] = count;
		data[12] = reserveD;
		data[13] = reserveE;
		data[14] = autoClean ? (byte) 1 : (byte) 0;
		data[15] = autoSave ? (byte) 1 : (byte) 0;
		data[16] = autoLoad ? (byte) 1 : (byte) 0;
		data[17] = locked ? (byte) 1 : (byte) 0;
		data[18] = flagA;
		data[19] = flagB;
		data[20] = flagC;
		data[21] = flagD;
		data[22] = revision;
		return data;
	}

	/**
	 * An empty or null field takes a single zero length byte. Because a new array is zero-filled,
	 * a missing PIN leaves the last byte 0, which loadAccount reads as no PIN.
	 */
	private static final synchronized byte[] packAccount() {
		byte[] abCode = null;
		byte[] abPin = null;
		if (StringUtils.isNotEmpty(AccountPrefs.getCode())) {
			abCode = AccountPrefs.getCode().getBytes();
		}
		if (StringUtils.isNotEmpty(AccountPrefs.getPin())) {
			abPin = AccountPrefs.getPin().getBytes();
		}
		byte[] data = new byte[(abCode == null ? 1 : 1 + abCode.length) + (abPin == null ? 1 : 1 + abPin.length)];
		int i = 0;
		if (abCode == null) {
			i++;
		} else {
			data[0] = (byte) abCode.length;
			System.arraycopy(abCode, 0, data, 1, abCode.length);
			i = 1 + abCode.length;
		}
		if (abPin != null) {
			data[i++] = (byte) abPin.length;
			System.arraycopy(abPin, 0, data, i, abPin.length);
		}
		return data;
	}

	/**
	 * lastSync goes at offset 0 and expiryMillis at offset 8, matching loadTimes.
	 */
	private static final synchronized byte[] packTimes() {
		byte[] data = new byte[16];
		StringUtils.writeLong(data, 0, lastSync);
		StringUtils.writeLong(data, 8, expiryMillis);
		return data;
	}


	/**
	 * Any header type other than the id type is decoded as a name, using the length in byte 3.
	 */
	private static final String readName(byte[] header) {
		if (header != null && header[0] != A_ID) return new String(header, 4, header[3]);
		return null;
	}

	/**
	 * Byte 3 holds the id; a null header or a name header gives -1.
	 */
	private static final byte readId(byte[] header) {
		if (header != null && header[0] != A_NAME) return header[3];
		return -1;
	}

	private static final synchronized byte readChunkCount(byte[] header) {
		if (header == null) return 0;
		return header[1];
	}

	private static final byte readType(byte[] header) {
		// A null record gives -1, which matches neither header type.
		if (header == null) return -1;
		return header[0];
	}

	/**
	 * Returns -1 when the store cannot be opened, because getNumRecords on a null handle throws
	 * and the exception is caught.
	 */
	private static int countRecords(String name) {
		try {
			RecordStore rs = openStore(name);
			int numRecords = rs.getNumRecords();
			closeStore(rs);
			return numRecords;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Counts records, not entries, so an entry split into several chunks is counted once per
	 * chunk.
	 */
	public static final int countEntries() {
		initClass();
		return countRecords(storeNames[2]);
	}

	/**
	 * Every accessor calls initClass first, so a read before any load sees the staticInit defaults
	 * rather than zeros.
	 */
	public static final String[] getStoreNames() {
		initClass();
		return storeNames;
	}

	/**
	 * Replacing the name arrays changes which stores all later saves and loads use.
	 */
	public static final void setStoreNames(String[] value) {
		initClass();
		ar.storeNames = value;
	}

	public static final byte[] getStoreCodes() {
		initClass();
		return storeCodes;
	}

	public static final void setStoreCodes(byte[] value) {
		initClass();
		ar.storeCodes = value;
	}

	public static final String[] getDataNames() {
		initClass();
		return dataNames;
	}

	public static final void setDataNames(String[] value) {
		initClass();
		ar.dataNames = value;
	}

	public static final byte getVersion() {
		initClass();
		return version;
	}

	public static final void setVersion(byte value) {
		initClass();
		ar.version = value;
	}

	public static final byte getMode() {
		initClass();
		return mode;
	}

	public static final void setMode(byte value) {
		initClass();
		ar.mode = value;
	}

	public static final byte getKind() {
		initClass();
		return kind;
	}

	public static final void setKind(byte value) {
		initClass();
		ar.kind = value;
	}

	public static final byte getLimit() {
		initClass();
		return limit;
	}

	public static final void setLimit(byte value) {
		initClass();
		ar.limit = value;
	}


	public static final byte getSlot() {
		initClass();
		return slot;
	}

	public static final void setSlot(byte value) {
		initClass();
		ar.slot = value;
	}

	public static final byte getPhase() {
		initClass();
		return phase;
	}

	public static final void setPhase(byte value) {
		initClass();
		ar.phase = value;
	}

	public static final byte getRevision() {
		initClass();
		return revision;
	}

	public static final void setRevision(byte value) {
		initClass();
		ar.revision = value;
	}

	public static final boolean isEnabled() {
		initClass();
		return enabled;
	}

	public static final void setEnabled(boolean value) {
		initClass();
		ar.enabled = value;
	}

	public static final boolean isDirty() {
		initClass();
		return dirty;
	}

	public static final void setDirty(boolean value) {
		initClass();
		ar.dirty = value;
	}

	public static final byte getReserveA() {
		initClass();
		return reserveA;
	}

	public static final void setReserveA(byte value) {
		initClass();
		ar.reserveA = value;
	}

	public static final byte getReserveB() {
		initClass();
		return reserveB;
	}

	public static final void setReserveB(byte value) {
		initClass();
		ar.reserveB = value;
	}

	public static final byte getReserveC() {
		initClass();
		return reserveC;
	}

	public static final void setReserveC(byte value) {
		initClass();
		ar.reserveC = value;
	}

	/**
	 * Holds -1 after staticInit until applyDefaults or loadState sets it.
	 */
	public static final byte getCount() {
		initClass();
		return count;
	}

	public static final void setCount(byte value) {
		initClass();
		ar.count = value;
	}

	public static final byte getReserveD() {
		initClass();
		return reserveD;
	}

	public static final void setReserveD(byte value) {
		initClass();
		ar.reserveD = value;
	}

	public static final byte getReserveE() {
		initClass();
		return reserveE;
	}

	public static final void setReserveE(byte value) {
		initClass();
		ar.reserveE = value;
	}

	public static final boolean isAutoClean() {
		initClass();
		return autoClean;
	}

	public static final void setAutoClean(boolean value) {
		initClass();
		ar.autoClean = value;
	}

	public static final boolean isAutoSave() {
		initClass();
		return autoSave;
	}

	public static final void setAutoSave(boolean value) {
		initClass();
		ar.autoSave = value;
	}

	public static final boolean isAutoLoad() {
		initClass();
		return autoLoad;
	}

	public static final void setAutoLoad(boolean value) {
		initClass();
		ar.autoLoad = value;
	}

	public static final boolean isLocked() {
		initClass();
		return locked;
	}

	public static final void setLocked(boolean value) {
		initClass();
		ar.locked = value;
	}

	public static final byte getFlagA() {
		initClass();
		return flagA;
	}

	public static final void setFlagA(byte value) {
		initClass();
		ar.flagA = value;
	}

	public static final byte getFlagB() {
		initClass();
		return flagB;
	}

	public static final void setFlagB(byte value) {
		initClass();
		ar.flagB = value;
	}

	public static final byte getFlagC() {
		initClass();
		return flagC;
	}

	public static final void setFlagC(byte value) {
		initClass();
		ar.flagC = value;
	}

	public static final byte getFlagD() {
		initClass();
		return flagD;
	}

	public static final void setFlagD(byte value) {
		initClass();
		ar.flagD = value;
	}

	public static final long getLastSync() {
		initClass();
		return lastSync;
	}

	/**
	 * Changes to the time values reach storage only through saveTimes.
	 */
	public static final void setLastSync(long value) {
		initClass();
		ar.lastSync = value;
	}

	public static final long getExpiryMillis() {
		initClass();
		return expiryMillis;
	}

	public static final void setExpiryMillis(long value) {
		initClass();
		ar.expiryMillis = value;
	}

	// Rethrows any throwable without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Erasure makes this cast unchecked at runtime, so a checked Throwable passes through. The
		// RuntimeException return type lets callers write throw rethrow(...).
		throw (T) thrown;
	}
}
