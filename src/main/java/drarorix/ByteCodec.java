/*
 * Converts between bytes and lowercase hex text, and between ints or shorts and their big-endian
 * bytes.
 */
package drarorix;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

// Hex text of the encrypted records, and the big-endian numbers the records store byte-swapped.
public final class ByteCodec {
	public static byte[] decode(String hex) {
		// Each pair of hex digits gives one byte. An odd last digit is dropped, and a non-hex pair
		// throws NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; ++i) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	public static String encode(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 255 drops the sign, so -1 gives "ff" and not a longer negative number.
			hex.append(String.format("%02x", b & 255));
		}
		return hex.toString();
	}

	public static byte[] toBytes(int value) {
		return ByteBuffer.allocate(4).putInt(value).array();
	}

	public static byte[] toBytes(short value) {
		return ByteBuffer.allocate(2).putShort(value).array();
	}

	public static int toInt(byte[] bytes) {
		// Reads the first four bytes as a big-endian int. Fewer than four throw
		// BufferUnderflowException.
		return ByteBuffer.wrap(bytes).getInt();
	}

	public static short toShort(byte[] bytes) {
		return ByteBuffer.wrap(bytes).getShort();
	}

	public static String toText(byte[] digits) {
		// Each byte becomes one ASCII character.
		return new String(digits, StandardCharsets.US_ASCII);
	}
}
