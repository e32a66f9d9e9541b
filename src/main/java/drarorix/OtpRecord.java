package drarorix;

// The decrypted 120-byte token record. OtpVerifier, OtpValidator (as OtpPacket) and TokenFormatter
// (as TokenRecord) read the same layout under their own field names; the comments give the offsets.
public class OtpRecord {
	public short keyLength;                                         // 0
	public byte[] key = new byte[50];                               // 2..51
	public short shortAt52, year, nameLength;                       // 52
	public byte byteAt54, byteAt55, byteAt56, byteAt57, byteAt58;   // 54..58
	public byte month, day, hour, minute, second;
	public byte kind, flags, status, channel, mode;
	public long lastStep, lastEpochMinutes;                         // 59
	public byte byteAt63, tag;                                      // 63
	public long timeOffset, counter;                                // 64
	public byte byteAt68, reserved1;                                // 68
	public byte digitMode, reserved2, shortCode;                    // 69
	public byte byteAt70, interval;                                 // 70
	public byte byteAt71, digits;                                   // 71
	public int intAt72, issuedAt;                                   // 72
	public byte[] trailingBytes = new byte[44];                     // 76..119
	public byte[] payload = new byte[48];                           // 72..119 (OtpPacket), 76..119 (TokenRecord)
}
