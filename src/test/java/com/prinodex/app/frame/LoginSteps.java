package com.prinodex.app.frame;

import com.prinodex.app.frame.begin.LoginWebViewActivity;
import com.prinodex.app.frame.index.PrinodexTabMainActivity;

import companyserver.CompanyServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** What a person does to reach the main tabs: consent, the company's server, the login page. */
public class LoginSteps {
    /** Starts a company server whose config.json has each pair of texts replaced (e.g. "\"imindex\": \"-1\"", "\"imindex\": \"1\""). */
    public static CompanyServer server(String... configEdits) throws Exception {
        File work = new File("target/test-server/" + System.nanoTime());
        work.mkdirs();
        String config = new String(Files.readAllBytes(Paths.get("stubs/companyserver/config.json")), StandardCharsets.UTF_8);
        for (int i = 0; i < configEdits.length; i += 2) {
            config = config.replace(configEdits[i], configEdits[i + 1]);
        }
        Files.write(new File(work, "config.json").toPath(), config.getBytes(StandardCharsets.UTF_8));
        return CompanyServer.start(0, work);
    }

    /** Starts such a server, then consents, points the app at it and logs in as this account (its IM account too). */
    public static CompanyServer logIn(AppDriver d, String account, String... configEdits) throws Exception {
        CompanyServer server = server(configEdits);
        d.agreeAndPointAt(server);
        d.launch();
        d.waitForScreen(LoginWebViewActivity.class);
        d.js("[{\"mode\":\"registerUser\",\"callbackid\":\"c1\",\"loginid\":\"" + account + "\",\"pwd\":\"pw-" + account
                + "\",\"name\":\"N\",\"imaccount\":\"" + account + "\",\"ticket\":\"t\",\"timestamp\":\"1\",\"areacode\":\"\"}]");
        d.js("[{\"mode\":\"signonSuccess\",\"callbackid\":\"c2\"}]");
        d.waitForScreen(PrinodexTabMainActivity.class);
        return server;
    }
}
