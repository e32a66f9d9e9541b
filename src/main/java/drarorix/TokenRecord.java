package drarorix;

// TokenFormatter's name for the token record.
public final class TokenRecord extends OtpRecord {
}
