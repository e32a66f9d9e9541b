/*
 * Checks a one-time code against a 294-character token and returns either an error string or the
 * token rebuilt with updated replay state. verifyCode checks the salted digest at characters
 * 20–52, and decodeToken decrypts characters 52–292 with TeaCipher into a TokenRecord. Candidate
 * codes come from OtpVerifier for steps around the current one, and encodeToken re-encrypts the
 * record and recomputes the digest. The 120-byte layout matches OtpValidator's up to offset 71,
 * then stores issuedAt at 72–75 and 44 payload bytes.
 */
package drarorix;

public final class TokenFormatter {
    /**
     * Builds the result from the 20-character header of source, then the digest of salt, header,
     * ciphertext and "==", then the ciphertext and "=="; this is the same digest input verifyCode
     * hashes for the returned token.
     */
    private static String encodeToken(String source, TokenRecord tokenRecord) {
        byte[] plain = new byte[120];
        byte[] bytes = ByteCodec.toBytes(tokenRecord.keyLength);
        plain[0] = bytes[1];
        plain[1] = bytes[0];
        int i = 0;
        // Only keyLength bytes of key are written; the rest of offsets 2–51 stay zero from the new
        // array.
        while (i < tokenRecord.keyLength) {
            plain[i + 2] = tokenRecord.key[i];
            ++i;
        }

        bytes = ByteCodec.toBytes(tokenRecord.nameLength);
        plain[52] = bytes[1];
        plain[53] = bytes[0];
        plain[54] = tokenRecord.kind;
        plain[55] = tokenRecord.flags;
        plain[56] = tokenRecord.status;
        plain[57] = tokenRecord.channel;
        plain[58] = tokenRecord.mode;
        bytes = ByteCodec.toBytes((int) tokenRecord.lastStep);
        plain[59] = bytes[3];
        plain[60] = bytes[2];
        plain[61] = bytes[1];
        plain[62] = bytes[0];
        plain[63] = tokenRecord.tag;
        bytes = ByteCodec.toBytes((int) tokenRecord.counter);
        plain[64] = bytes[3];
        plain[65] = bytes[2];
        plain[66] = bytes[1];
        plain[67] = bytes[0];
        plain[68] = tokenRecord.reserved1;
        plain[69] = tokenRecord.shortCode;
        plain[70] = tokenRecord.interval;
        plain[71] = tokenRecord.digits;
        // issuedAt is stored like counter, reversed from ByteCodec.toBytes order, and decodeToken
        // reverses it back.
        bytes = ByteCodec.toBytes(tokenRecord.issuedAt);
        plain[72] = bytes[3];
        plain[73] = bytes[2];
        plain[74] = bytes[1];
        plain[75] = bytes[0];
        i = 0;
        while (i < 44) {
            plain[i + 76] = tokenRecord.payload[i];
            ++i;
        }

        byte[] encrypted = (new TeaCipher()).encrypt(plain);
        String encoded = ByteCodec.encode(encrypted);
        String salted = "CHECKSUM_SALT_PLACEHOLDER" + source.substring(0, 20);
        String checked = salted + encoded + "==";
        String digest = (new Hasher()).hash(checked);
        return source.substring(0, 20) + digest + encoded + "==";
    }

    /**
     * Returns null for a null or non-294-character source; otherwise decrypts the 240 characters
     * at 52–292, skipping the header, digest and final two characters.
     */
    private static TokenRecord decodeToken(String source) {
        if (source == null) {
            return null;
        } else if (source.length() != 294) {
            return null;
        } else {
            source = source.substring(52, 292);
            TeaCipher cipher = new TeaCipher();
            ByteCodec codec = new ByteCodec();
            byte[] plain = cipher.decrypt(codec.decode(source));
            TokenRecord record = new TokenRecord();
            new ByteCodec();
            byte[] source2 = new byte[]{plain[1], plain[0]};
            record.keyLength = (short) ByteCodec.toShort(source2);

            for (int i = 0; i < record.keyLength; ++i) {
                record.key[i] = plain[i + 2];
            }
            source2[0] = plain[53];
            source2[1] = plain[52];
            record.nameLength = (short) ByteCodec.toShort(source2);
            record.kind = plain[54];
            record.flags = plain[55];
            record.status = plain[56];
            record.channel = plain[57];
            record.mode = plain[58];
            byte[] source3 = new byte[]{plain[62], plain[61], plain[60], plain[59]};
            record.lastStep = ByteCodec.toInt(source3);
            record.tag = plain[63];
            source3[0] = plain[67];
            source3[1] = plain[66];
            source3[2] = plain[65];
            source3[3] = plain[64];
            record.counter = ByteCodec.toInt(source3);
            record.reserved1 = plain[68];
            record.shortCode = plain[69];
            record.interval = plain[70];
            record.digits = plain[71];
            source3[0] = plain[75];
            source3[1] = plain[74];
            source3[2] = plain[73];
            source3[3] = plain[72];
            record.issuedAt = ByteCodec.toInt(source3);
            for (int i = 0; i < 44; ++i) {
                record.payload[i] = plain[i + 76];
            }
            return record;
        }
    }

    /**
     * Returns "-1" for null arguments or a failed checksum. It returns "0" for a code not 6 or 8
     * long, an unsupported interval or no match, "-99" when issuedAt is below
     * OtpVerifier.currentTimeStep(60), and the rebuilt token on a match.
     */
    public final String verifyCode(String target, String code, int window) {

        int checked = -1;
        long currentStep;
        int notMatched = 0;
        TokenRecord old = new TokenRecord();
        byte[] sixDigits = new byte[6];
        byte[] eightDigits = new byte[8];
        new ByteCodec();
        if (target == null) {
            return "-1";
        } else if (code == null) {
            return "-1";
        } else {
            target = target.trim();
            int length = target.length();
            if (length == 294) {
                // The checksum covers the salt, the header and everything from character 52 on,
                // including the last two characters.
                String source = "CHECKSUM_SALT_PLACEHOLDER" + target.substring(0, 20);
                source = source + target.substring(52);
                Hasher hasher = new Hasher();
                source = hasher.hash(source);
                if (target.substring(20, 52).equals(source)) {
                    checked = 1;
                }
            }
            if (checked != 1) {
                return "-1";
            } else if (code.length() != 6 && code.length() != 8) {
                return "0";
            } else {
                old = decodeToken(target);
                OtpVerifier otp = new OtpVerifier();
                currentStep = OtpVerifier.currentTimeStep(old.interval);
                if (old.issuedAt < OtpVerifier.currentTimeStep(60)) {
                    return "-99";
                } else {
                    // Scales window so window × interval is the same for the three supported
                    // intervals: 3·20 = 2·30 = 60. E.g. window 2 with interval 30 becomes 4,
                    // trying currentStep − 4 to currentStep + 4, nine codes.
                    switch (old.interval) {
                        case 20:
                            window = 3 * window;
                            break;
                        case 30:
                            window = 2 * window;
                            break;
                        case 60:
                            break;
                        default:
                            return "0";
                    }
                    notMatched = 1;
                    for (long i = window * -1; i <= window; i++) {
                        long step = currentStep + i;
                        // Steps at or before lastStep are skipped so an accepted step cannot be
                        // replayed.
                        if (step > old.lastStep) {
                            otp.computeOtp(old.key, step, sixDigits, eightDigits);
                            // shortCode 1 compares the six-digit code and anything else the
                            // eight-digit one, so a code of the other length never matches.
                            if (old.shortCode == 1) {
                                if (ByteCodec.toText(sixDigits).equals(code)) {
                                    notMatched = 0;
                                }
                            } else {
                                if (ByteCodec.toText(eightDigits).equals(code)) {
                                    notMatched = 0;
                                }
                            }
                            if (notMatched == 0) {
                                // On a match the counter is cleared and lastStep moves to the
                                // matched step, so later calls accept only steps after it.
                                old.counter = 0L;
                                old.lastStep = step;
                                return encodeToken(target, old);
                            }
                        }
                    }
                }
            }
            return "0";
        }
    }
}
