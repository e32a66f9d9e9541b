/*
 * Robolectric tests of the seamoonCheck command, which checks the code a time-based token shows
 * against the seed stored for its serial number. A seed is built with the drarorix library's
 * encoder and the current code is computed with its Sha1 class, then stored as a SeamoonDevice in
 * LitePal before the page sends the command. check() returns the seed stored after submit. A
 * correct code answers '0', replaces the stored seed and sends the new one to the server. A wrong
 * code, or a seed that fails its checksum, answers -1 with a toast and leaves the seed unchanged
 * and unsent.
 */
package com.prinodex.app.frame.seamoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.LoginSteps;

import companyserver.CompanyServer;

import drarorix.Hasher;
import drarorix.OtpRecord;
import drarorix.OtpVerifier;
import drarorix.Sha1;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SeaMoonCheckActivityTest {
    private static final byte[] KEY = "token-key-0123456789".getBytes(StandardCharsets.US_ASCII);
    private static final String SN = "SM2024000000000042AB";
    private final AppDriver d = new AppDriver();
    private CompanyServer server;

    @Before
    public void logIn() throws Exception {
        server = LoginSteps.logIn(d, "alice");
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The token's seed, made with the library's own encoder: serial, checksum, encrypted record (60 s steps, 6 digits). */
    private static String seed() {
        OtpRecord record = new OtpRecord();
        record.keyLength = 20;
        System.arraycopy(KEY, 0, record.key, 0, 20);
        record.byteAt70 = 60;
        record.digitMode = 1;
        record.intAt72 = (int) OtpVerifier.currentTimeStep(60) + 1440;
        String[] out = new String[1];
        new OtpVerifier().encodeRecord("0000006" + "0".repeat(42), record, out);
        String body = out[0].substring(49);
        // The seed is the serial number, then a hash over the salt, the serial number and the
        // encrypted body, then the body; changing any body character breaks this hash.
        return SN + new Hasher().hash("CHECKSUM_SALT_PLACEHOLDER" + SN + body) + body;
    }

    /** The code the token shows now. */
    private static String tokenCode() {
        byte[] out = new byte[10];
        // Generates the code from the key and the current 60-second time step; the first six bytes
        // are the digits the token shows.
        new Sha1().generate(KEY, OtpVerifier.currentTimeStep(60), (byte) 0, out);
        return new String(out, 0, 6, StandardCharsets.US_ASCII);
    }

    /** The page asks for the check of the token stored with this seed; the person types the code and confirms. */
    private String check(String seed, String code) {
        // Stored before the command, so the screen finds the seed by serial number.
        new SeamoonDevice(SN, seed).save();
        d.js("[{\"mode\":\"seamoonCheck\",\"callbackid\":\"s1\",\"sn\":\"" + SN + "\"}]");
        assertTrue(d.describe(), d.describe().contains("sn码：" + SN));
        ((EditText) d.find("text_pwd")).setText(code);
        d.tap("btn_submit");
        // Reads the seed stored after submit, which shows whether the check replaced it.
        return LitePal.where("sn=?", SN).findFirst(SeamoonDevice.class).getSnInfo();
    }

    @Test
    public void seamoonCheckAcceptsTheTokensCodeAndSavesAndSendsTheNewSeed() {
        String seed = seed();
        String saved = check(seed, tokenCode());
        assertEquals(Arrays.asList("javascript:mobile.onNativeResult('s1','0')"), d.answers);
        assertEquals(294, saved.length());
        assertNotEquals(seed, saved);
        // The new seed reaches the server asynchronously, so the test polls until the server holds
        // it.
        d.waitFor("the new seed at the server", () -> saved.equals(server.snSeeds().get(SN)));
    }

    @Test
    public void aWrongCodeOrASeedFailingItsChecksumAnswersMinusOne() {
        String seed = seed();
        String code = tokenCode();
        // Raises the last digit by one modulo 10, so a 9 becomes 0, giving a code that surely
        // differs.
        String wrong = code.substring(0, 5) + (char) ('0' + (code.charAt(5) - '0' + 1) % 10);
        assertEquals(seed, check(seed, wrong));
        assertEquals("动态密码错误", d.lastToast());
        // Changes one character inside the body, so the seed fails its checksum even though the
        // code is right.
        String tampered = seed.substring(0, 100) + (seed.charAt(100) == 'a' ? 'b' : 'a') + seed.substring(101);
        // The earlier row is deleted, so the next save leaves a single row for the serial number.
        LitePal.where("sn=?", SN).findFirst(SeamoonDevice.class).delete();
        assertEquals(tampered, check(tampered, code));
        assertEquals("SN字符串有错", d.lastToast());
        assertEquals(Arrays.asList("javascript:mobile.onNativeResult('s1','\\u002d1')", "javascript:mobile.onNativeResult('s1','\\u002d1')"), d.answers);
        assertTrue(server.snSeeds().isEmpty());
    }
}
