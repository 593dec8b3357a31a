/*
 * Holds one shared code, pin, label and note in static fields, so every caller reads and writes
 * the same values with no instance to create or pass around.
 */
package bain.a;

/**
 * The account settings. ar stores the code and the pin.
 */
public final class AccountPrefs {
	private static String code;
	private static String pin;
	private static String label;
	private static String note;

	public static final String getCode() {
		return code;
	}

	public static final void setCode(String value) {
		code = value;
	}

	public static final String getPin() {
		return pin;
	}

	public static final void setPin(String value) {
		pin = value;
	}

	public static final void setLabel(String value) {
		label = value;
	}

	public static final void setNote(String value) {
		note = value;
	}
}
