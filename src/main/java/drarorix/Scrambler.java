package drarorix;

// The codes of OtpGenerator's seeds: Sha1.generate over the seed's verification code, the sub-minute slot as flag.
public final class Scrambler {
	public void scramble(byte[] code, long step, byte n, byte[] attach) {
		new Sha1().generate(code, step, n, attach);
	}
}
