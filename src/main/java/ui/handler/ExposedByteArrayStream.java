package ui.handler;

import java.io.ByteArrayOutputStream;

public final class ExposedByteArrayStream extends ByteArrayOutputStream {
	
	public ExposedByteArrayStream(int size) {
		super(size);
	}

	public ExposedByteArrayStream() {
		super();
	}

	// Returns the internal buffer itself, not a copy
	public final byte[] getBuffer() {
		// Array may exceed size(); only the first size() bytes are valid.
		return this.buf;
	}

	// Sets the number of valid bytes in the buffer directly
	public final void setCount(int num) {
		// Nothing checks num against the buffer length.
		this.count = num;
	}		
}
