package runtime;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The program's access layer to the runtime: class lookup, pauses and record stores.
 * The two trailing ints of each call are accepted and not used.
 */
public final class RecordStoreAccess {

	public static final Class findClass(String name, int a, int b) throws ClassNotFoundException {
		return Class.forName(name);
	}

	public static final void pause(int millis, int a, int b) throws InterruptedException {
		Thread.sleep(millis);
	}

	// Lets RecordStoreNotFoundException through to the caller.
	public static final RecordStore openRecordStore(String name, boolean create, int authmode, boolean writable, int a, int b) throws RecordStoreException {
		return RecordStore.openRecordStore(name, create, authmode, writable);
	}

	public static final void deleteRecordStore(String name, int a, int b) throws RecordStoreException {
		RecordStore.deleteRecordStore(name);
	}
}
