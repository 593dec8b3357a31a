package bain.a;

/**
 * String and byte array helpers for ar.
 */
public final class StringUtils {

	// null counts as empty.
	public static final boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static final boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	// Writes the long as 8 bytes, high byte first.
	public static final void writeLong(byte[] data, int offset, long value) {
		for (int i = 7; i >= 0; i--) {
			data[offset + i] = (byte) value;
			value >>>= 8;
		}
	}

	public static final long readLong(byte[] data, int offset) {
		long value = 0;
		for (int i = 0; i < 8; i++) {
			value = (value << 8) | (data[offset + i] & 0xFF);
		}
		return value;
	}

	// Cuts the data in order into chunks of at most max bytes; empty data gives one empty chunk.
	public static final byte[][] split(byte[] data, int max) {
		int n = data.length == 0 ? 1 : (data.length + max - 1) / max;
		byte[][] chunks = new byte[n][];
		for (int i = 0; i < n; i++) {
			chunks[i] = new byte[Math.min(max, data.length - i * max)];
			System.arraycopy(data, i * max, chunks[i], 0, chunks[i].length);
		}
		return chunks;
	}

	public static final byte[] concat(byte[] a, byte[] b) {
		byte[] ab = new byte[a.length + b.length];
		System.arraycopy(a, 0, ab, 0, a.length);
		System.arraycopy(b, 0, ab, a.length, b.length);
		return ab;
	}

	// Nothing here keeps state, so there is nothing to clear.
	public static final void reset() {
	}
}
