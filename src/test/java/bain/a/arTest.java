/*
 * JUnit tests in which each test first installs a new in-memory record store manager in the
 * emulator bridge and then calls ar.cleanup, so records from one test never reach the next. Most
 * tests set values, save, clear or overwrite them, load, and compare; the rest check refusals,
 * counts, store sizes, store names and values spread over several records.
 */
package bain.a;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

public class arTest {

	@Before
	public void setUp() {
		Common emulator = new Common(null);
		// A fresh MemoryRecordStoreManager per test keeps every store empty at the start of each
		// test.
		emulator.setRecordStoreManager(new MemoryRecordStoreManager());
		MIDletBridge.setMicroEmulator(emulator);
		ar.cleanup();
	}

	/**
	 * Deterministic filler in which byte i is (i*31+seed) truncated to 8 bits, so n=3 with seed=1
	 * gives 1, 32, 63; a different seed gives different contents, which exposes any stale data in
	 * a comparison.
	 */
	private static byte[] bytes(int n, int seed) {
		byte[] data = new byte[n];
		for (int i = 0; i < n; i++) data[i] = (byte) (i * 31 + seed);
		return data;
	}

	@Test
	public void stateSavesAndLoads() {
		ar.setMode((byte) 9);
		ar.setSlot((byte) 4);
		ar.setLocked(true);
		ar.setFlagD((byte) 6);
		ar.setRevision((byte) 2);
		assertTrue(ar.saveState());
		ar.cleanup();
		assertTrue(ar.loadState());
		assertEquals(9, ar.getMode());
		assertEquals(4, ar.getSlot());
		assertTrue(ar.isLocked());
		assertEquals(6, ar.getFlagD());
		assertEquals(2, ar.getRevision());
	}

	@Test
	public void resetSettingsRestoresDefaultsAndSavesThem() {
		ar.setMode((byte) 9);
		ar.setSlot((byte) 5);
		AccountPrefs.setCode("xy");
		// The test expects the reset to give mode 3, the last index of Choices (2 for three items)
		// and an empty code, while the slot stays at 5.
		ar.resetSettings();
		assertEquals(3, ar.getMode());
		assertEquals(Choices.getItems().length - 1, ar.getCount());
		assertEquals("", AccountPrefs.getCode());
		assertEquals(5, ar.getSlot());
		ar.cleanup();
		// The reset values must still be there after a reload, so the reset is expected to save
		// them as well.
		ar.loadState();
		assertEquals(Choices.getItems().length - 1, ar.getCount());
		assertEquals(5, ar.getSlot());
	}

	@Test
	public void accountSavesAndLoadsWithAndWithoutCode() {
		AccountPrefs.setCode("ab12");
		AccountPrefs.setPin("4321");
		assertTrue(ar.saveAccount());
		AccountPrefs.setCode(null);
		AccountPrefs.setPin(null);
		assertTrue(ar.loadAccount());
		assertEquals("ab12", AccountPrefs.getCode());
		assertEquals("4321", AccountPrefs.getPin());

		// After an empty code is saved, the load is expected to give null for the code, while the
		// pin comes back unchanged.
		AccountPrefs.setCode("");
		AccountPrefs.setPin("99");
		assertTrue(ar.saveAccount());
		AccountPrefs.setCode(null);
		AccountPrefs.setPin(null);
		assertTrue(ar.loadAccount());
		assertNull(AccountPrefs.getCode());
		assertEquals("99", AccountPrefs.getPin());
	}

	@Test
	public void timesSaveAndLoad() {
		// A value above the int range and a negative value check that all 64 bits, sign included,
		// come back.
		ar.setLastSync(1765000000123L);
		ar.setExpiryMillis(-5L);
		assertTrue(ar.saveTimes());
		ar.cleanup();
		assertTrue(ar.loadTimes());
		assertEquals(1765000000123L, ar.getLastSync());
		assertEquals(-5L, ar.getExpiryMillis());
	}

	@Test
	public void idKeyedBlobsKeepApart() {
		// The test expects null, not an empty array, when nothing has been saved.
		assertNull(ar.loadBlock());
		assertTrue(ar.saveBlock(new byte[] {1, 2}));
		assertTrue(ar.saveCd(new byte[] {3}));
		assertArrayEquals(new byte[] {1, 2}, ar.loadBlock());
		assertArrayEquals(new byte[] {3}, ar.loadCd());
	}

	@Test
	public void namedBlobsShareStoreWithoutClobbering() {
		assertTrue(ar.saveBookmarks(new byte[] {1}));
		assertTrue(ar.saveHistory(new byte[] {2, 2}));
		// A zero-length value must load back as an empty array; rewriting history with a shorter
		// value must leave bookmarks and downloads as they were.
		assertTrue(ar.saveDownloads(new byte[0]));
		assertTrue(ar.saveHistory(new byte[] {4}));
		assertArrayEquals(new byte[] {1}, ar.loadBookmarks());
		assertArrayEquals(new byte[] {4}, ar.loadHistory());
		assertArrayEquals(new byte[0], ar.loadDownloads());
	}

	@Test
	public void entriesSaveLoadListCountAndClear() {
		DataEntry entry = new DataEntry();
		entry.name = "one";
		entry.text = "first";
		entry.data = new byte[] {7, 8};
		assertTrue(ar.saveEntry(entry));
		DataEntry skipped = new DataEntry();
		skipped.name = "two";
		skipped.text = "second";
		skipped.data = new byte[] {9};
		skipped.type = 1;
		assertTrue(ar.saveEntry(skipped));

		DataEntry loaded = ar.loadEntry("one");
		assertEquals("first", loaded.text);
		assertArrayEquals(new byte[] {7, 8}, (byte[]) loaded.data);
		// An entry of type 1 is expected to load with empty data.
		assertArrayEquals(new byte[0], (byte[]) ar.loadEntry("two").data);
		Hashtable cache = new Hashtable();
		assertTrue(ar.loadAllEntries(cache));
		assertEquals(2, cache.size());
		assertEquals("second", ((DataEntry) cache.get("two")).text);
		// The count is expected to be 2 here, while a single 25000-byte entry later counts as 3,
		// so the count is of records rather than of names.
		assertEquals(2, ar.countEntries());

		assertTrue(ar.clearEntries());
		assertNull(ar.loadEntry("one"));
		assertEquals(0, ar.countEntries());

		// A non-ASCII name, and record ids past 127.
		for (int i = 0; i < 130; i++) {
			// The same entry object is saved 130 times with only the name changed, which pushes
			// record ids past the signed-byte limit of 127.
			entry.name = "caf\u00e9" + i;
			assertTrue(ar.saveEntry(entry));
		}
		assertEquals("first", ar.loadEntry("caf\u00e9129").text);
		assertEquals(130, ar.countEntries());
	}

	@Test
	public void entriesRefuseNullAndEmptyName() {
		assertFalse(ar.saveEntry(null));
		DataEntry entry = new DataEntry();
		entry.name = "";
		entry.text = "t";
		// An empty name is refused like null, and nothing may be stored.
		assertFalse(ar.saveEntry(entry));
		assertEquals(0, ar.countEntries());
	}

	@Test
	public void storeSizeReportsSpaceAvailable() {
		// Only a positive size is asserted, not any exact amount.
		assertTrue(ar.getStoreSize("A") > 0);
	}

	@Test
	public void storeNamesMoveSavesAndLoads() {
		ar.setStoreNames(new String[] {"E", "F", "G", "H"});
		assertTrue(ar.saveBlock(new byte[] {5}));
		assertArrayEquals(new byte[] {5}, ar.loadBlock());
		ar.setStoreNames(new String[] {"A", "B", "C", "D"});
		// After switching back to the first names, the block saved under E to H is expected to be
		// invisible.
		assertNull(ar.loadBlock());
	}

	@Test
	public void largeValueSpansRecordsAndShrinksWithoutStaleRecords() {
		DataEntry entry = new DataEntry();
		entry.name = "big";
		entry.text = "";
		entry.data = bytes(25000, 1);
		assertTrue(ar.saveEntry(entry));
		assertEquals(3, ar.countEntries());
		assertArrayEquals(bytes(25000, 1), (byte[]) ar.loadEntry("big").data);

		entry.data = bytes(5, 2);
		assertTrue(ar.saveEntry(entry));
		assertEquals(1, ar.countEntries());
		assertArrayEquals(bytes(5, 2), (byte[]) ar.loadEntry("big").data);
	}

	@Test
	public void valueGrownPastAnotherKeysRecordLoadsWhole() {
		// History grows from 15000 to 25000 bytes after downloads was written in between, so the
		// value must load whole even though another key's record sits between its parts.
		assertTrue(ar.saveHistory(bytes(15000, 1)));
		assertTrue(ar.saveDownloads(bytes(3, 2)));
		assertTrue(ar.saveHistory(bytes(25000, 3)));
		assertArrayEquals(bytes(25000, 3), ar.loadHistory());
		assertArrayEquals(bytes(3, 2), ar.loadDownloads());

		assertTrue(ar.saveBlock(bytes(15000, 4)));
		// The same check for a block, with state saved in between.
		assertTrue(ar.saveState());
		assertTrue(ar.saveBlock(bytes(25000, 5)));
		assertArrayEquals(bytes(25000, 5), ar.loadBlock());
	}
}
