package drarorix;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Sha1 {
	public byte[] digest(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-1").digest(data);
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}

	// Writes the six ASCII digits of the HMAC-SHA1 code for the step into out; the flag goes into the
	// counter's top byte. As in HMAC, a key longer than the 64-byte block is hashed first.
	public void generate(byte[] key, long step, byte flag, byte[] out) {
		byte[] digits = new byte[6];
		new OtpVerifier().computeOtp(key.length > 64 ? digest(key) : key, step ^ (long) flag << 56, digits, new byte[8]);
		System.arraycopy(digits, 0, out, 0, 6);
	}
}
