package drarorix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DrarorixTest {
	private static final byte[] KEY = "12345678901234567890".getBytes();
	private static final String ZEROS = "000000000000000000000000000000000000000000";
	private static final String HEAD = "0000006" + ZEROS; // 49 characters, '6' at 6 for OtpVerifier

	// A token record with a 20-byte key, 60-second steps and 6-digit codes.
	private static OtpRecord record() {
		OtpRecord record = new OtpRecord();
		record.keyLength = 20;
		System.arraycopy(KEY, 0, record.key, 0, 20);
		record.byteAt70 = 60;
		record.byteAt71 = 1;
		record.digitMode = 1;
		return record;
	}

	// Encrypted by OtpVerifier.encodeRecord: head [0,49), hex [49,289), "==".
	private static String encode(String head, OtpRecord record) {
		String[] out = new String[1];
		new OtpVerifier().encodeRecord(head, record, out);
		return out[0];
	}

	// snInfo for seamoonapi: a 20-character serial, the checksum, then the encrypted record.
	private static String snInfo(OtpRecord record) {
		String body = encode(HEAD, record).substring(49);
		String serial = "SN000000000000000001";
		return serial + new Hasher().hash("CHECKSUM_SALT_PLACEHOLDER" + serial + body) + body;
	}

	private static String code(long step) {
		byte[] six = new byte[6];
		new OtpVerifier().computeOtp(KEY, step, six, new byte[8]);
		return new String(six);
	}

	private static String wrong(String code) {
		return code.substring(0, 5) + (char) ('0' + (code.charAt(5) - '0' + 1) % 10);
	}

	private static String tamper(String text) {
		return text.substring(0, 100) + (text.charAt(100) == 'a' ? 'b' : 'a') + text.substring(101);
	}

	@Test
	public void seamoonapiAcceptsTheCurrentCodeOnceAndReturnsTheNewSnInfo() {
		long minute = OtpVerifier.currentTimeStep(60);
		OtpRecord record = record();
		record.intAt72 = (int) minute + 1440;
		String snInfo = snInfo(record);
		seamoonapi api = new seamoonapi();

		assertEquals("0", api.checkpassword(snInfo, wrong(code(minute))));
		String next = api.checkpassword(snInfo, code(minute));
		assertEquals(294, next.length());
		assertEquals("0", api.checkpassword(next, code(minute)));
	}

	@Test
	public void seamoonapiRefusesBadSnInfoCodeLengthAndExpiredRecords() {
		long minute = OtpVerifier.currentTimeStep(60);
		OtpRecord record = record();
		record.intAt72 = (int) minute + 1440;
		String snInfo = snInfo(record);
		seamoonapi api = new seamoonapi();

		assertEquals("-1", api.checkpassword("YOUR_DEFAULT_SN_INFO", code(minute)));
		assertEquals("-1", api.checkpassword(tamper(snInfo), code(minute)));
		assertEquals("0", api.checkpassword(snInfo, "12345"));
		record.intAt72 = (int) minute - 1;
		assertEquals("-99", api.checkpassword(snInfo(record), code(minute)));
	}
}
