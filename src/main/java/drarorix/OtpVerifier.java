/*
 * Verifies a time-based one-time password against a 291-character token and re-encodes the token
 * after a match. verifyHash checks a 32-character hash stored at characters 17 to 48, computed
 * over secretKey plus the rest of the token. parseRecord decodes and decrypts characters 49 to 288
 * into an OtpRecord at fixed byte offsets, and encodeRecord writes the same layout back and
 * re-signs it. verifyOtp runs these checks in order, then searches nearby time steps with
 * computeOtp; on a match it updates timeOffset and lastStep and returns the re-encoded token.
 */
package drarorix;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class OtpVerifier {
    /**
     * The value is prepended to the signed text in both verifyHash and encodeRecord, so tokens
     * re-encoded here pass verifyHash only under the same key.
     */
    private String secretKey = "YOUR_SECRET_KEY";

    /**
     * Returns 0 for a non-positive first argument or a step other than 60, 30 or 20; otherwise
     * multiplies by the step and divides by 86400, truncating: 2880 with step 30 gives 86400/86400
     * = 1.
     */
    public static int toDays(long seconds, int stepSeconds) {
        if (seconds <= 0) {
            return 0;
        } else if ((stepSeconds != 60) && (stepSeconds != 30) && (stepSeconds != 20)) {
            return 0;
        } else {
            int returnIntValue = 0;
            returnIntValue = (int) (seconds * stepSeconds / (24 * 60 * 60));
            return returnIntValue;
        }
    }

    /**
     * Returns 0 on null or any length other than 291, else 1. record[0] must already exist with
     * key and trailingBytes arrays large enough. The last two characters are skipped, matching the
     * "==" that encodeRecord appends.
     */
    static int parseRecord(String otp, OtpRecord[] record) {
        if (otp == null) return 0;
        if (otp.length() != 241 + 50) return 0;

        String encodedData = otp.substring(49, 289);
        ByteCodec codec = new ByteCodec();
        byte[] encryptedData = codec.decode(encodedData);
        TeaCipher decryptor = new TeaCipher();
        byte[] decryptedData = decryptor.decrypt(encryptedData);
        int i;

        // Multi-byte values are stored little-endian; reverse them before conversion.
        byte[] buffer = {decryptedData[1], decryptedData[0]};
        // Key bytes start at offset 2 and the next field starts at 52, so keys of up to 50 bytes
        // fit without overlapping it.
        record[0].keyLength = codec.toShort(buffer);

        for (i = 0; i < record[0].keyLength; ++i) {
            record[0].key[i] = decryptedData[i + 2];
        }

        buffer[0] = decryptedData[53];
        buffer[1] = decryptedData[52];
        record[0].shortAt52 = codec.toShort(buffer);

        record[0].byteAt54 = decryptedData[54];
        record[0].byteAt55 = decryptedData[55];
        record[0].byteAt56 = decryptedData[56];
        record[0].byteAt57 = decryptedData[57];
        record[0].byteAt58 = decryptedData[58];
        buffer = new byte[]{decryptedData[62], decryptedData[61], decryptedData[60], decryptedData[59]};
        record[0].lastStep = codec.toInt(buffer);

        record[0].byteAt63 = decryptedData[63];

        buffer[0] = decryptedData[67];
        buffer[1] = decryptedData[66];
        buffer[2] = decryptedData[65];
        buffer[3] = decryptedData[64];
        record[0].timeOffset = codec.toInt(buffer);

        record[0].byteAt68 = decryptedData[68];
        record[0].digitMode = decryptedData[69];
        record[0].byteAt70 = decryptedData[70];
        record[0].byteAt71 = decryptedData[71];

        buffer[0] = decryptedData[75];
        buffer[1] = decryptedData[74];
        buffer[2] = decryptedData[73];
        buffer[3] = decryptedData[72];
        record[0].intAt72 = codec.toInt(buffer);

        // Reads up to offset 119, so the decrypted block must be at least 120 bytes, the size
        // encodeRecord builds.
        for (i = 0; i < 44; ++i) {
            record[0].trailingBytes[i] = decryptedData[i + 76];
        }

        return 1;
    }

    /**
     * Unix seconds divided by the interval, truncated; 0 falls back to 60. At 1,700,000,040 s with
     * interval 30 the step is 56,666,668.
     */
    public static long currentTimeStep(int intervalLengthInSeconds) {
        int i_intervalLengthInSeconds = intervalLengthInSeconds;
        if (i_intervalLengthInSeconds == 0) {
            i_intervalLengthInSeconds = 60;
        }
        long intervals = new Date().getTime() / 1000;
        return intervals / i_intervalLengthInSeconds;
    }

    /**
     * Returns 1 when the stored hash matches, else -1. The string must be non-null with at least
     * seven characters after trimming, because index 6 is read before the length check.
     */
    public final int verifyHash(String otpEncoded) {
        String otpTrimmed = otpEncoded.trim();
        int otpTrimmedLength = otpTrimmed.length();
        if (otpTrimmed.charAt(6) == '6') {
            if (otpTrimmedLength != 291) {
                return -1;
            } else {
                String signedText = secretKey;
                // Characters 17 to 48 hold the hash itself, so only the spans before and after
                // them are signed.
                String value = otpTrimmed.substring(0, 17);
                signedText += value;
                signedText += otpTrimmed.substring(49);
                Hasher hash = new Hasher();
                String hash1 = hash.hash(signedText);
                String value2 = otpTrimmed.substring(17, 49);
                if (!(value2.equals(hash1))) {
                    return -1;
                } else {
                    return 1;
                }
            }
        } else return -1;
    }

    /**
     * Returns false if the date cannot be parsed; otherwise true while now is at or before
     * midnight, default time zone, of the parsed day.
     */
    public static boolean isWithinValidity() {
        boolean withinValidity;
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date d1 = new Date(), d2 = null;
        try {
            d2 = df.parse("");
        } catch (ParseException ex) {
            ex.printStackTrace();
            return false;
        }
        long date1 = d1.getTime();
        long date2 = d2.getTime();
        withinValidity = date1 <= date2;
        return withinValidity;
    }

    /**
     * Returns -1 for null input, a bad hash or version character, or a failed parse; 300 for a
     * code that is not 6 or 8 characters or has no matching step; 200 on a match. newOtpEncoded
     * needs at least one slot and holds the original token unless a match re-encodes it.
     */
    final int verifyOtp(String otpEncoded, String otpPlain, int window, String[] newOtpEncoded) {

        OtpRecord[] record = new OtpRecord[1];
        record[0] = new OtpRecord();
        byte[] sixDigits = new byte[6];
        byte[] eightDigits = new byte[8];
        ByteCodec byteCodec = new ByteCodec();
        if ((otpEncoded == null) || (otpPlain == null)) {
            return -1;
        }

        int i = verifyHash(otpEncoded);
        newOtpEncoded[0] = otpEncoded;
        if (i != 1) {
            return -1;
        }

        if (otpEncoded.charAt(6) != '6') {
            return -1;
        }

        if ((otpPlain.length() != 6) && (otpPlain.length() != 8)) {
            return 300;
        }
        i = parseRecord(otpEncoded, record);

        if (i != 1) {
            return -1;
        }

        // byteAt70 acts as the step length in seconds; 0 means 60.
        long currentStep = currentTimeStep(record[0].byteAt70);
        int hasNotMatch = 1;
        long lowerBound;
        lowerBound = window * -1;

        // Try every step within the allowed drift that is newer than the last accepted one.
        for (long factor = lowerBound; factor <= window; ++factor) {
            long step = currentStep + factor;

            if (step > record[0].lastStep) {
                // The counter adds the stored drift to the step. digitMode 1 compares the
                // six-digit code and any other value the eight-digit one, so a code of the other
                // length never matches.
                computeOtp(record[0].key, record[0].timeOffset + step, sixDigits, eightDigits);
                if (record[0].digitMode == 1) {
                    hasNotMatch = byteCodec.toText(sixDigits).equals(otpPlain) ? 0 : 1;
                } else {
                    hasNotMatch = byteCodec.toText(eightDigits).equals(otpPlain) ? 0 : 1;
                }

                if (hasNotMatch == 0) {
                    // Absorbs drift: a token one step ahead matches at factor +1, timeOffset grows
                    // by 1, and its next code is then found at factor 0.
                    record[0].timeOffset += factor;
                    record[0].lastStep = currentStep;
                    encodeRecord(otpEncoded, record[0], newOtpEncoded);
                    return 200;
                }
            }
        }

        newOtpEncoded[0] = otpEncoded;
        return 300;
    }

    /**
     * Mirrors parseRecord's offsets and byte reversal in a 120-byte block, then encrypts, encodes
     * and splices the result after the first 49 characters. Always returns 1. Bytes between the
     * key's end and offset 52 stay zero.
     */
    public final int encodeRecord(String otp, OtpRecord record, String[] newOtp) {
        newOtp[0] = otp;
        ByteCodec byteCodec = new ByteCodec();
        int i;
        byte[] encryptedData = new byte[120];
        byte[] buffer = byteCodec.toBytes(record.keyLength);
        encryptedData[0] = buffer[1];
        encryptedData[1] = buffer[0];

        for (i = 0; i < record.keyLength; i++) {
            encryptedData[i + 2] = record.key[i];
        }

        buffer = byteCodec.toBytes(record.shortAt52);
        encryptedData[52] = buffer[1];
        encryptedData[53] = buffer[0];
        encryptedData[54] = record.byteAt54;
        encryptedData[55] = record.byteAt55;
        encryptedData[56] = record.byteAt56;
        encryptedData[57] = record.byteAt57;
        encryptedData[58] = record.byteAt58;

        // Only the low 32 bits of lastStep and timeOffset are stored, matching the four-byte
        // fields.
        buffer = byteCodec.toBytes((int) record.lastStep);
        encryptedData[59] = buffer[3];
        encryptedData[60] = buffer[2];
        encryptedData[61] = buffer[1];
        encryptedData[62] = buffer[0];
        encryptedData[63] = record.byteAt63;

        buffer = byteCodec.toBytes((int) record.timeOffset);
        encryptedData[64] = buffer[3];
        encryptedData[65] = buffer[2];
        encryptedData[66] = buffer[1];
        encryptedData[67] = buffer[0];

        encryptedData[68] = record.byteAt68;
        encryptedData[69] = record.digitMode;
        encryptedData[70] = record.byteAt70;
        encryptedData[71] = record.byteAt71;

        buffer = byteCodec.toBytes(record.intAt72);
        encryptedData[72] = buffer[3];
        encryptedData[73] = buffer[2];
        encryptedData[74] = buffer[1];
        encryptedData[75] = buffer[0];

        for (i = 0; i < 44; i++) {
            encryptedData[i + 76] = record.trailingBytes[i];
        }

        TeaCipher encryptor = new TeaCipher();
        encryptedData = encryptor.encrypt(encryptedData);

        String encoded = byteCodec.encode(encryptedData);

        newOtp[0] = newOtp[0].substring(0, 49) + encoded + "==";
        String signedText = secretKey;
        signedText += newOtp[0].substring(0, 17);
        // The substring to 291 requires the encoded block to be at least 240 characters, and the
        // new hash must be 32 characters for verifyHash's slice to line up.
        signedText += newOtp[0].substring(49, 241 + 50);

        Hasher calculator = new Hasher();
        String newHash = calculator.hash(signedText);
        newOtp[0] = newOtp[0].substring(0, 17) + newHash + newOtp[0].substring(49);
        return 1;
    }

    // Dynamic truncation of the HMAC digest into an 8-digit code; the 6-digit code is its last six digits.
    final void computeOtp(byte[] key, long counter, byte[] sixDigits, byte[] eightDigits) {
        byte[] digest = {};
        int i;
        int code;

        // Writes the counter big-endian with an unsigned shift: 0x0102 becomes six zero bytes
        // followed by 01 02.
        byte[] message = new byte[8];
        long movingFactor = counter;
        for (i = message.length - 1; i >= 0; --i) {
            message[i] = (byte) (movingFactor & 0xff);
            movingFactor >>>= 8;
        }

        // The digest is indexed up to 19, so it must be at least 20 bytes.
        digest = Hmac.hmac(message, key, 20);

        // The low four bits of byte 19 pick an offset from 0 to 15. Masking the top bit keeps the
        // 31-bit code non-negative: 0x5a selects bytes 10 to 13.
        i = digest[19] & 0x0f;
        code = (digest[i] & 0x7f) << 24 | (digest[i + 1] & 0xff) << 16 | (digest[i + 2] & 0xff) << 8 | (digest[i + 3] & 0xff);
        // Each digit has 48, the ASCII '0', added. A code of 1234567890 reduces to 34567890, so
        // the eight digits are "34567890" and the six are "567890".
        code %= (int) (Math.pow(10, 8));
        eightDigits[0] = (byte) (code / (int) (Math.pow(10, 7)) + 48);
        eightDigits[1] = (byte) (code % (int) (Math.pow(10, 7)) / (int) (Math.pow(10, 6)) + 48);
        eightDigits[2] = (byte) (code % (int) (Math.pow(10, 6)) / (int) (Math.pow(10, 5)) + 48);
        eightDigits[3] = (byte) (code % (int) (Math.pow(10, 5)) / (int) (Math.pow(10, 4)) + 48);
        eightDigits[4] = (byte) (code % (int) (Math.pow(10, 4)) / (int) (Math.pow(10, 3)) + 48);
        eightDigits[5] = (byte) (code % (int) (Math.pow(10, 3)) / (int) (Math.pow(10, 2)) + 48);
        eightDigits[6] = (byte) (code % (int) (Math.pow(10, 2)) / (int) (Math.pow(10, 1)) + 48);
        eightDigits[7] = (byte) (code % (int) (Math.pow(10, 1)) + 48);
        sixDigits[0] = eightDigits[2];
        sixDigits[1] = eightDigits[3];
        sixDigits[2] = eightDigits[4];
        sixDigits[3] = eightDigits[5];
        sixDigits[4] = eightDigits[6];
        sixDigits[5] = eightDigits[7];

    }
}
