/*
 * Tests the one-time-password checks of seamoonapi, OtpVerifier, OtpValidator and OtpGenerator.
 * Each should accept a correct code, refuse a wrong one, and refuse text whose checksum no longer
 * matches. Helpers build encrypted records with OtpVerifier.encodeRecord and add a Hasher checksum
 * over a salt and the text. The expected codes come from the same package (computeOtp,
 * Sha1.generate, Scrambler.scramble). A successful check hands back updated text, and the same
 * code must fail against that text, which is how reuse of a code is tested.
 */
package drarorix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class DrarorixTest {
	private static final byte[] KEY = "12345678901234567890".getBytes();
	private static final String ZEROS = "000000000000000000000000000000000000000000";
	private static final String HEAD = "0000006" + ZEROS; // 49 characters, '6' at 6 for OtpVerifier

	// A token record with a 20-byte key, 60-second steps and 6-digit codes.
	private static OtpRecord record() {
		OtpRecord record = new OtpRecord();
		record.keyLength = 20;
		// record.key must hold at least 20 bytes; keyLength tells the verifier how many of them to
		// use.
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
		// Dropping the 49-character head leaves the hex body and its trailing "==".
		String body = encode(HEAD, record).substring(49);
		String serial = "SN000000000000000001";
		// The checksum covers the salt, the serial and the body, so changing one body character
		// makes seamoonapi refuse the text.
		return serial + new Hasher().hash("CHECKSUM_SALT_PLACEHOLDER" + serial + body) + body;
	}

	private static String code(long step) {
		byte[] six = new byte[6];
		new OtpVerifier().computeOtp(KEY, step, six, new byte[8]);
		return new String(six);
	}

	private static String wrong(String code) {
		// Only the last digit is raised by one, wrapping 9 to 0; for example 123459 becomes
		// 123450, so the result always differs from the code.
		return code.substring(0, 5) + (char) ('0' + (code.charAt(5) - '0' + 1) % 10);
	}

	private static String tamper(String text) {
		// The character at index 100 becomes 'b' if it was 'a' and 'a' otherwise, so the text
		// always changes in exactly one place.
		return text.substring(0, 100) + (text.charAt(100) == 'a' ? 'b' : 'a') + text.substring(101);
	}

	@Test
	public void seamoonapiAcceptsTheCurrentCodeOnceAndReturnsTheNewSnInfo() {
		long minute = OtpVerifier.currentTimeStep(60);
		OtpRecord record = record();
		// intAt72 is set 1440 steps (a day of minutes) past now; the expiry test sets it one step
		// in the past and gets -99.
		record.intAt72 = (int) minute + 1440;
		String snInfo = snInfo(record);
		seamoonapi api = new seamoonapi();

		// A wrong code answers "0"; the correct one answers new snInfo of 294 characters, and that
		// new text refuses the same code.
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

		// Text that cannot be parsed or has a broken checksum gives -1, a five-digit code gives
		// "0", and an expired record gives -99.
		assertEquals("-1", api.checkpassword("YOUR_DEFAULT_SN_INFO", code(minute)));
		assertEquals("-1", api.checkpassword(tamper(snInfo), code(minute)));
		assertEquals("0", api.checkpassword(snInfo, "12345"));
		record.intAt72 = (int) minute - 1;
		assertEquals("-99", api.checkpassword(snInfo(record), code(minute)));
	}

	@Test
	public void otpVerifierAcceptsTheMinuteCodeOfAnEncodedRecordOnce() {
		OtpVerifier verifier = new OtpVerifier();
		String otp = encode(HEAD, record());
		String minute = code(OtpVerifier.currentTimeStep(60));
		String[] out = new String[1];

		// -1 means a broken checksum, 300 a refused code, and 200 success with the updated record
		// in out[0], which then refuses the same minute's code.
		assertEquals(-1, verifier.verifyOtp(tamper(otp), minute, 1, out));
		assertEquals(300, verifier.verifyOtp(otp, wrong(minute), 1, out));
		assertEquals(200, verifier.verifyOtp(otp, minute, 1, out));
		assertEquals(300, verifier.verifyOtp(out[0], minute, 1, new String[1]));
	}

	@Test
	public void hmacUsesTheWholeKey() throws Exception {
		// The key is 32 bytes. Hmac.hmac takes the message first and the key second, and must
		// match the JDK's HmacSHA1 computed over KEY with this key.
		byte[] key = "0123456789abcdef0123456789abcdef".getBytes();
		javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
		mac.init(new javax.crypto.spec.SecretKeySpec(key, "HmacSHA1"));
		assertArrayEquals(mac.doFinal(KEY), Hmac.hmac(KEY, key, 20));
	}

	// An OtpValidator token dated now, its last code lastStep minutes after that date, counter 1000.
	private static String packetToken(int lastStep) {
		// The token's date is written field by field from the current time in GMT+8.
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
		OtpRecord packet = record();
		packet.shortAt52 = (short) now.get(Calendar.YEAR);
		packet.byteAt54 = (byte) (now.get(Calendar.MONTH) + 1);
		packet.byteAt55 = (byte) now.get(Calendar.DAY_OF_MONTH);
		packet.byteAt56 = (byte) now.get(Calendar.HOUR_OF_DAY);
		packet.byteAt57 = (byte) now.get(Calendar.MINUTE);
		packet.byteAt58 = (byte) now.get(Calendar.SECOND);
		packet.lastStep = lastStep;
		packet.timeOffset = 1000;
		// The head is 49 characters long. The token keeps its first 17, then a checksum over those
		// and the body from index 49, then the body itself.
		String body = encode("0000091" + ZEROS, packet);
		return body.substring(0, 17)
				+ new Hasher().hash("CHECKSUM_SALT_PLACEHOLDER" + body.substring(0, 17) + body.substring(49)) + body.substring(49);
	}

	private static String packetCode(long step) {
		byte[] ir = new byte[10];
		// Only the first 6 of the 10 generated bytes form the code.
		new Sha1().generate(KEY, step, (byte) 0, ir);
		return new String(ir, 0, 6);
	}

	@Test
	public void otpValidatorAcceptsTheMinuteCodeOfAPacketOnce() {
		// The last code is 10 steps before the date, and the expected code is the one for counter
		// 1000.
		String token = packetToken(-10);
		String code = packetCode(1000);
		OtpValidator validator = new OtpValidator();
		String[] out = new String[1];

		assertEquals(-1, validator.checkChecksum(tamper(token)));
		assertEquals(300, validator.verifyWithWindow(token, wrong(code), out, 0));
		// Both calls take the original token, so both succeed; only the updated out[0] refuses the
		// code again.
		assertEquals(200, validator.verifyWithDefaultWindow(token, code, out, 0));
		assertEquals(200, validator.verifyWithWindow(token, code, out, 0));
		assertEquals(1, validator.checkChecksum(out[0]));
		assertEquals(300, validator.verifyWithWindow(out[0], code, new String[1], 0));
	}

	@Test
	public void otpValidatorSearchesItsWholeWindowAhead() {
		OtpValidator validator = new OtpValidator();
		// last code 91 days ago: a window of 10 steps; the default window is 60 steps
		assertEquals(200, validator.verifyWithWindow(packetToken(-91 * 1440), packetCode(1007), new String[1], 0));
		assertEquals(200, validator.verifyWithDefaultWindow(packetToken(-10), packetCode(1007), new String[1], 0));
	}

	// A type-'7' seed: init and end 1970-01-01 08:00:00, a 20-byte verification code, 60-second codes,
	// no fixed password; extra gives more (position, text) pairs.
	private static String seed(String... extra) {
		char[] s = new char[400];
		Arrays.fill(s, '0');
		s[6] = '7';
		// Each pair is a start index and the text written there. Pairs from extra are written
		// last, so they override the defaults; for example "387","0000" replaces "0060".
		String[] fields = {"81", "19", "89", "70", "112", "01", "116", "01", "85", "08", "110", "19", "114", "70",
				"118", "01", "87", "01", "106", "08", "91", "020", "94", "ABCDE", "124", "FGHIJKLMNOPQRST", "387", "0060"};
		fields = Arrays.copyOf(fields, fields.length + extra.length);
		System.arraycopy(extra, 0, fields, fields.length - extra.length, extra.length);
		for (int i = 0; i < fields.length; i += 2) {
			fields[i + 1].getChars(0, fields[i + 1].length(), s, Integer.parseInt(fields[i]));
		}
		String text = new String(s);
		String rest = text.substring(81);
		// The checksum covers the first 49 characters and everything from index 81, and it takes
		// the place of the characters in between.
		return text.substring(0, 49) + new Hasher().hash("SALT_PLACEHOLDER" + text.substring(0, 49) + rest) + rest;
	}

	private static String scrambled(long step) {
		// The verification code is zero-padded to 200 bytes; the first 6 bytes that Scrambler
		// writes are the code.
		byte[] verification = Arrays.copyOf("ABCDEFGHIJKLMNOPQRST".getBytes(), 200);
		byte[] attach = new byte[10];
		new Scrambler().scramble(verification, step, (byte) 0, attach);
		return new String(attach, 0, 6);
	}

	private static String text(int[] chars) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 400; ++i) {
			text.append((char) chars[i]);
		}
		return text.toString();
	}

	@Test
	public void otpGeneratorAcceptsDriftedCodesOnceAndCarriesTheDrift() {
		OtpGenerator generator = new OtpGenerator();
		String seed = seed("99", "2123");
		// The code is computed 123 steps behind the current minute, and extra puts 2123 at index
		// 99.
		long step = OtpVerifier.currentTimeStep(60) - 123;
		int[] chars = new int[400];

		assertEquals(-1, generator.VerifyPassword(tamper(seed), scrambled(step), chars, 0));
		assertEquals(200, generator.VerifyPassword(seed, scrambled(step), chars, 0));
		String next = text(chars);
		// After acceptance, the value at 99 to 102 must still read 2123 or 2124.
		assertTrue(next.substring(99, 103), next.substring(99, 103).matches("212[34]"));
		// 1 means the updated text's checksum is valid.
		assertEquals(1, generator.ValidateRegistrationCode(next));
		// The step that was just used is refused, and the next step is accepted.
		assertEquals(300, generator.CheckPassword(next, scrambled(step), 0, "", new int[400], 0));
		assertEquals(200, generator.CheckPassword(next, scrambled(step + 1), 0, "", chars, 0));
	}

	@Test
	public void otpGeneratorAcceptsTheFixedPasswordOnce() {
		OtpGenerator generator = new OtpGenerator();
		int[] chars = new int[400];
		// "135790" scattered over 228..235, valid for 999 seconds from now (UTC+8), yy at 232, MMHHddmm at 236,
		// ss at 247; no code interval at 387, so only the fixed password can match
		SimpleDateFormat format = new SimpleDateFormat("yyMMHHddmmss");
		format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		String now = format.format(new Date());
		String fixed = seed("228", "5103", "234", "97", "232", now.substring(0, 2),
				"236", now.substring(2, 10) + "999" + now.substring(10), "387", "0000");

		// The fixed password is accepted once; the updated text refuses it.
		assertEquals(200, generator.VerifyPassword(fixed, "135790", chars, 0));
		assertEquals(300, generator.VerifyPassword(text(chars), "135790", new int[400], 0));
	}
}
