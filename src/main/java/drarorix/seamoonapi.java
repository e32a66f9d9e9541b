package drarorix;

// The token check the app calls: TokenFormatter.verifyCode with a window of five minutes either side.
public class seamoonapi {
	public String checkpassword(String snInfo, String pwd) {
		return new TokenFormatter().verifyCode(snInfo, pwd, 5);
	}
}
