/*
 * Checks that getBuffer exposes the live internal array and that setCount cuts toByteArray:
 * writing 1,2,3, setting byte 0 to 9 and count 2 gives 9,2.
 */
package ui.handler;

import static org.junit.Assert.*;

import org.junit.Test;

public class ExposedByteArrayStreamTest {

	@Test
	public void bufferIsOwnArrayAndCountIsSettable() {
		ExposedByteArrayStream stream = new ExposedByteArrayStream(8);
		stream.write(new byte[] {1, 2, 3}, 0, 3);
		byte[] buffer = stream.getBuffer();
		buffer[0] = 9;
		stream.setCount(2);
		assertArrayEquals(new byte[] {9, 2}, stream.toByteArray());
		assertSame(buffer, stream.getBuffer());
	}
}
