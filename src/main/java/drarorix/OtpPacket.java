package drarorix;

// OtpValidator's name for the token record.
public final class OtpPacket extends OtpRecord {
}
