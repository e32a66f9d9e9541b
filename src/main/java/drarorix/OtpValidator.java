/*
 * Validates a one-time code against a 291-character token and hands back an updated token through
 * outRef. checkChecksum verifies a salted digest at characters 17–49, parsePacket decrypts
 * characters 49–289 with TeaCipher into an OtpPacket, the verify methods compare the input with
 * codes Sha1.generate makes for minutes around now, and buildPacket re-encrypts the updated packet
 * and recomputes the digest. The packet's age in days, from daysSince, sets how many minutes
 * either side of now are tried.
 */
package drarorix;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class OtpValidator {
	private String salt = "CHECKSUM_SALT_PLACEHOLDER";

	/**
	 * Serialises source into the 120-byte layout parsePacket reads and encrypts it. It then writes
	 * to outRef[0] the first 49 characters of target, followed by the encoded ciphertext and "==",
	 * and finally puts a fresh digest over characters 17–49. Always returns 1.
	 */
	private int buildPacket(String target, OtpPacket source, String[] outRef) {
		outRef[0] = target;
		byte[] plain = new byte[120];
		byte[] bytes = ByteCodec.toBytes(source.keyLength);
		// Multi-byte fields are stored in the reverse of ByteCodec.toBytes order; parsePacket
		// reverses them again before ByteCodec.toShort or toInt.
		plain[0] = bytes[1];
		plain[1] = bytes[0];
		int i = 0;
		while (true) {
			if (i >= 50) {
				bytes = ByteCodec.toBytes(source.year);
				plain[52] = bytes[1];
				plain[53] = bytes[0];
				plain[54] = source.month;
				plain[55] = source.day;
				plain[56] = source.hour;
				plain[57] = source.minute;
				plain[58] = source.second;
				bytes = ByteCodec.toBytes((int) source.lastEpochMinutes);
				plain[59] = bytes[3];
				plain[60] = bytes[2];
				plain[61] = bytes[1];
				plain[62] = bytes[0];
				plain[63] = source.tag;
				bytes = ByteCodec.toBytes((int) source.counter);
				plain[64] = bytes[3];
				plain[65] = bytes[2];
				plain[66] = bytes[1];
				plain[67] = bytes[0];
				plain[68] = source.reserved1;
				plain[69] = source.reserved2;
				plain[70] = source.interval;
				plain[71] = source.digits;
				i = 0;
				while (true) {
					if (i >= 48) {
						byte[] encrypted = new TeaCipher().encrypt(plain);
						String encoded = ByteCodec.encode(encrypted);
						outRef[0] = outRef[0].substring(0, 49) + encoded + "==";
						// The digest covers the salt, the 17-character header and everything from
						// character 49 to the end, the same input checkChecksum recomputes.
						String src2 = salt + outRef[0].substring(0, 17);
						String src3 = src2 + outRef[0].substring(49, 291);
						Hasher hasher = new Hasher();
						String digest = hasher.hash(src3);
						outRef[0] = outRef[0].substring(0, 17) + digest + outRef[0].substring(49);
						break;
					}

					plain[i + 72] = source.payload[i];
					++i;
				}

				break;
			}

			plain[i + 2] = source.key[i];
			++i;
		}

		return 1;
	}

	/**
	 * Fills the OtpPacket the caller has already placed in outRef[0]; no packet is allocated here.
	 * Returns 0 for null or any length other than 291, else 1.
	 */
	private static int parsePacket(String source, OtpPacket[] outRef) {
		int i;
		if (source == null) {
			return 0;
		} else if (source.length() != 291) {
			return 0;
		} else {
			source = source.substring(49, 289);
			TeaCipher cipher = new TeaCipher();
			ByteCodec codec = new ByteCodec();
			byte[] plain = cipher.decrypt(codec.decode(source));
			OtpPacket entry = outRef[0];
			byte[] source2 = new byte[]{plain[1], plain[0]};
			entry.keyLength = ByteCodec.toShort(source2);
			for(i = 0; i < entry.keyLength; ++i) {
				entry.key[i] = plain[i + 2];
			}
			source2[0] = plain[53];
			source2[1] = plain[52];
			entry.year = ByteCodec.toShort(source2);
			entry.month = plain[54];
			entry.day = plain[55];
			entry.hour = plain[56];
			entry.minute = plain[57];
			entry.second = plain[58];
			byte[] source3 = new byte[]{plain[62], plain[61], plain[60], plain[59]};
			entry.lastEpochMinutes = ByteCodec.toInt(source3);
			entry.tag = plain[63];
			source3[0] = plain[67];
			source3[1] = plain[66];
			source3[2] = plain[65];
			source3[3] = plain[64];
			entry.counter = ByteCodec.toInt(source3);
			entry.reserved1 = plain[68];
			entry.reserved2 = plain[69];
			entry.interval = plain[70];
			entry.digits = plain[71];
			for(i = 0; i < 48; ++i) {
				entry.payload[i] = plain[i + 72];
			}
			return 1;
		}
	}

	// Age of the given date relative to epochMinutes, in days, clamped to 0..1800.
	private int daysSince(DateTime date, long epochMinutes) {
		long diffMinutes = this.minutesSince(date) - epochMinutes;
		// Integer division truncates toward zero: 2900 minutes gives 48 hours and then 2 days, and
		// −30 minutes gives 0.
		diffMinutes /= 60L;
		diffMinutes /= 24L;
		if (diffMinutes < 0L) {
			return 0;
		} else if (diffMinutes > 1800L) {
			return 1800;
		} else {
			return (int) diffMinutes;
		}
	}

	// Minutes elapsed from the given date to the current UTC+8 time.
	private long minutesSince(DateTime date) {
		// Both strings are parsed with the same default zone, so their difference is in wall-clock
		// minutes; SimpleDateFormat accepts the unpadded numbers that Format produces.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ParsePosition datePosition = new ParsePosition(0);
		ParsePosition nowPosition = new ParsePosition(0);
		Date parsedDate = format.parse(date.Format(), datePosition);
		Date parsedNow = format.parse(currentUtc8Time().Format(), nowPosition);
		// Each instant is cut to whole minutes before subtracting, so seconds within a minute do
		// not change the result.
		long elapsed = parsedNow.getTime() / 1000L / 60L - parsedDate.getTime() / 1000L / 60L;
		return elapsed;
	}

	// Current time in UTC shifted by eight hours.
	private static DateTime currentUtc8Time() {
		DateTime date = new DateTime();
		try {
			// Adding eight hours in a Greenwich calendar yields UTC+8 fields regardless of the
			// JVM's own zone.
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Etc/Greenwich"));
			calendar.add(Calendar.HOUR, 8);
			date.day = calendar.get(Calendar.DAY_OF_MONTH);
			date.year = calendar.get(Calendar.YEAR);
			date.month = calendar.get(Calendar.MONTH) + 1;
			date.hour = calendar.get(Calendar.HOUR_OF_DAY);
			date.minute = calendar.get(Calendar.MINUTE);
			date.second = calendar.get(Calendar.SECOND);
			return date;
		} catch (Exception ex) {
			return date;
		}
	}

	/**
	 * Returns 1 when the trimmed token has '9' and '1' at characters 5 and 6, is 291 characters
	 * long, and its characters 17–49 equal the salted digest of the header and body; otherwise
	 * returns -1.
	 */
	public final int checkChecksum(String otpToken) {
		Hasher hasher = new Hasher();
		otpToken = otpToken.trim();
		int length = otpToken.length();
		if (otpToken.charAt(5) == '9') {
			if (otpToken.charAt(6) != '1') {
				return -1;
			}
		} else {
			return -1;
		}
		if (length == 291) {
			String source = salt + otpToken.substring(0, 17);
			source += otpToken.substring(49, 291);
			source = hasher.hash(source);
			if (otpToken.substring(17, 49).equals(source)) {
				return 1;
			}

			return -1;
		} else {
			return -1;
		}
	}

	/**
	 * Returns -1 for null arguments or a bad token. It returns 300 for a code not 6 or 8 long or
	 * with no match, and 200 on a match. Only a match replaces the original token left in
	 * outRef[0] with a rebuilt one.
	 */
	public final int verifyWithWindow(String otpToken, String userInput, String[] outRef, int intval) {
		byte[] digits = new byte[10];
		DateTime date = new DateTime();
		if (otpToken == null) {
			return -1;
		} else if (userInput == null) {
			return -1;
		} else if (outRef == null) {
			return -1;
		} else {
			int checked = checkChecksum(otpToken);
			outRef[0] = otpToken;
			if (checked != 1) {
				return -1;
			} else if (otpToken.charAt(5) == '9') {
				if (otpToken.charAt(6) != '1') {
					return -1;
				} else if (userInput.length() != 6 && userInput.length() != 8) {
					return 300;
				} else {
					OtpPacket[] packets = new OtpPacket[]{new OtpPacket()};
					if (parsePacket(otpToken, packets) != 1) {
						return -1;
					} else {
						date.year = packets[0].year;
						date.month = packets[0].month;
						date.day = packets[0].day;
						date.hour = packets[0].hour;
						date.minute = packets[0].minute;
						date.second = packets[0].second;
						int days = this.daysSince(date, packets[0].lastEpochMinutes);
						// The packet's age in days widens the window: up to 90 days gives 5
						// minutes, up to 360 gives 10, up to 720 gives 15, up to 1440 gives 30,
						// and beyond that 45; e.g. 400 days tries offsets −15 to +15, 31 codes.
						int window = 5;
						if (days > 90) {
							if (days > 90 && days <= 360) {
								window = 10;
							} else if (days > 360 && days <= 720) {
								window = 15;
							} else if (days > 720 && days <= 1440) {
								window = 30;
							} else {
								window = 45;
							}
						}

						Sha1 sha = new Sha1();
						// Codes are generated only for packets with interval 60 and digits 1; any
						// other packet ends in 300.
						if (packets[0].interval == 60 && packets[0].digits == 1) {
							long now = this.minutesSince(date);
							for (long offset = (long) (window * -1); offset <= (long) window; ++offset) {
								// Minutes at or before lastEpochMinutes are skipped, so a minute
								// already accepted cannot match again.
								if (now + offset > packets[0].lastEpochMinutes) {
									long step = packets[0].counter;
									step += now + offset;
									sha.generate(packets[0].key, step, (byte) 0, digits);
									String generated = "";

									// generate fills up to 10 bytes; zero bytes are dropped and
									// the rest are appended as characters, so a 6- or 8-character
									// code can match.
									for (int index = 0; index < 10; ++index) {
										if (digits[index] != 0) {
											generated = generated + (char) digits[index];
										}
									}

									if (generated.equals(userInput)) {
										// The matched offset is folded into counter so later steps
										// carry the drift; e.g. a match at +2 with counter 0
										// leaves counter 2. lastEpochMinutes becomes now, not now
										// + offset.
										packets[0].counter += offset;
										packets[0].lastEpochMinutes = now;
										buildPacket(otpToken, packets[0], outRef);
										return 200;
									} else if (offset >= (long) window) {
										return 300;
									}
								}
							}
						}

						outRef[0] = otpToken;
						return 300;
					}
				}
			} else {
				return -1;
			}
		}
	}

	/**
	 * Same flow and return codes as verifyWithWindow, but with a wider window: 60 minutes either
	 * side when the packet is at most 540 days old and 90 beyond that; e.g. 60 gives offsets −60
	 * to +60, 121 codes.
	 */
	public final int verifyWithDefaultWindow(String otpToken, String otpCode, String[] outRef, int intval) {
		byte[] digits = new byte[10];
		DateTime date = new DateTime();
		if (otpToken == null) {
			return -1;
		} else if (otpCode == null) {
			return -1;
		} else if (outRef == null) {
			return -1;
		} else {
			int checked = checkChecksum(otpToken);
			outRef[0] = otpToken;
			if (checked != 1) {
				return -1;
			} else if (otpToken.charAt(5) == '9') {
				if (otpToken.charAt(6) != '1') {
					return -1;
				} else if (otpCode.length() != 6 && otpCode.length() != 8) {
					return 300;
				} else {
					OtpPacket[] packets = new OtpPacket[]{new OtpPacket()};
					if (parsePacket(otpToken, packets) != 1) {
						return -1;
					} else {
						date.year = packets[0].year;
						date.month = packets[0].month;
						date.day = packets[0].day;
						date.hour = packets[0].hour;
						date.minute = packets[0].minute;
						date.second = packets[0].second;
						int days = this.daysSince(date, packets[0].lastEpochMinutes);
						int window;
						if (days <= 540) {
							window = 60;
						} else {
							window = 90;
						}

						Sha1 sha = new Sha1();
						if (packets[0].interval == 60 && packets[0].digits == 1) {
							long now = this.minutesSince(date);
							for (long offset = (long) (window * -1); offset <= (long) window; ++offset) {
								if (now + offset > packets[0].lastEpochMinutes) {
									long step = packets[0].counter;
									step += now + offset;
									sha.generate(packets[0].key, step, (byte) 0, digits);
									String generated = "";

									for (int index = 0; index < 10; ++index) {
										if (digits[index] != 0) {
											generated = generated + (char) digits[index];
										}
									}

									if (generated.equals(otpCode)) {
										packets[0].counter += offset;
										packets[0].lastEpochMinutes = now;
										buildPacket(otpToken, packets[0], outRef);
										return 200;
									} else if (offset >= (long) window) {
										return 300;
									}
								}
							}
						}

						outRef[0] = otpToken;
						return 300;
					}
				}
			} else {
				return -1;
			}
		}
	}
}
