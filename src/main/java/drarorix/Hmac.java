/*
 * Computes a keyed digest in the HMAC pattern: the key is zero-padded to one 64-byte block and
 * XORed into an inner and an outer pad, and the Sha1 digest is applied twice, first to inner pad
 * plus data, then to outer pad plus that result.
 */
package drarorix;

public final class Hmac {
	/**
	 * Copies exactly 64 bytes from source1, the pad, then all of source2, so the result is 64 +
	 * source2.length bytes long.
	 */
	private static byte[] concat(byte[] source1, byte[] source2) {
		byte[] combined = new byte[source2.length + 64];

		int i;
		for(i = 0; i < 64; ++i) {
			combined[i] = source1[i];
		}

		for(i = 0; i < source2.length; ++i) {
			combined[i + 64] = source2[i];
		}

		return combined;
	}

	public static byte[] hmac(byte[] data, byte[] key, int hashSize) {
		byte[] ipad = new byte[64];
		byte[] opad = new byte[64];
		byte[] paddedKey = new byte[64];
		Sha1 sha = new Sha1();

		int i;
		for(i = 0; i < key.length; ++i) {
			paddedKey[i] = key[i];
		}

		for(i = key.length; i < 64; ++i) {
			paddedKey[i] = 0;
		}

		for(i = 0; i < 64; ++i) {
			ipad[i] = (byte)(paddedKey[i] ^ 54);
			opad[i] = (byte)(paddedKey[i] ^ 92);
		}

		byte[] inner = concat(ipad, data);
		byte[] innerHash = sha.digest(inner);
		return sha.digest(concat(opad, innerHash));
	}
}
