/*
 * Runs a single pass at start-up and then ends. A HandlerUIIFace lambda is built and invoked at
 * once through startPoint, after which notifyDestroyed ends the MIDlet, which is why pauseApp and
 * destroyApp are empty. The pass prints what is already stored, writes new values, and prints
 * again; show reloads state, the account and the "note" entry before each print.
 */
package example;

import javax.microedition.midlet.MIDlet;

import bain.a.AccountPrefs;
import bain.a.DataEntry;
import bain.a.ar;
import ui.handler.HandlerUIIFace;

/**
 * Example MIDlet: prints what the stores hold, saves settings, an account and an entry, and
 * prints them loaded back. Slot counts the starts.
 */
public class StoreExample extends MIDlet {

	protected void startApp() {
		HandlerUIIFace start = () -> {
			show("Stored before this start");
			// The byte cast wraps, so the next value after 127 starts is -128.
			ar.setSlot((byte) (ar.getSlot() + 1));
			ar.setMode((byte) 7);
			ar.saveState();
			AccountPrefs.setCode("ab12");
			AccountPrefs.setPin("4321");
			ar.saveAccount();
			DataEntry entry = new DataEntry();
			entry.name = "note";
			entry.text = "written at start " + ar.getSlot();
			entry.data = new byte[] {1, 2, 3};
			ar.saveEntry(entry);
			ar.cleanup();
			show("Loaded after saving");
		};
		start.startPoint();
		notifyDestroyed();
	}

	private static void show(String title) {
		ar.loadState();
		ar.loadAccount();
		DataEntry entry = ar.loadEntry("note");
		System.out.println(title + ": starts " + ar.getSlot() + ", mode " + ar.getMode()
				+ ", code " + AccountPrefs.getCode() + ", pin " + AccountPrefs.getPin()
				+ ", note " + (entry == null ? "none" : entry.text + " (" + ((byte[]) entry.data).length + " bytes)"));
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
