/*
 * Checks that the uniMini page command opens a mini program through DCUniMPSDK with the page,
 * login id, password and host of the current session, and that the SDK's menu callback shows a
 * version toast. The SDK's fields are read by reflection because it has no public getters.
 */
package com.prinodex.app.frame.uni;

import static org.junit.Assert.assertEquals;

import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.LoginSteps;

import companyserver.CompanyServer;

import io.dcloud.feature.sdk.DCUniMPSDK;
import io.dcloud.feature.sdk.Interface.IMenuButtonClickCallBack;
import io.dcloud.feature.unimp.config.UniMPOpenConfiguration;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UniContextTest {

    /** What the mini-program host holds (it has no public getters). */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only in the object's own class, not its superclasses; a missing
        // name throws NoSuchFieldException, which the declared ReflectiveOperationException
        // covers.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void uniMiniOpensTheMiniProgramWithTheSessionAndItsAboutShowsTheVersion() throws Exception {
        AppDriver d = new AppDriver();
        CompanyServer server = LoginSteps.logIn(d, "alice");
        // The server is stopped in finally, so a failed assertion still releases it.
        try {
            d.js("[{\"mode\":\"uniMini\",\"callbackid\":\"m1\",\"page\":\"pages/todo\"}]");
            // The SDK's opened map is looked up by the id the command used, and the entry holds
            // the configuration whose arguments are checked.
            Object opened = ((Map<?, ?>) field(DCUniMPSDK.getInstance(), "opened")).get("__UNI__0000000");
            JSONObject arguments = ((UniMPOpenConfiguration) field(opened, "configuration")).arguments;
            // The four arguments are joined with spaces so one assertion compares them all; the
            // host carries the live server's port.
            assertEquals("pages/todo alice pw-alice http://localhost:" + server.port(), arguments.getString("page") + " "
                    + arguments.getString("loginid") + " " + arguments.getString("password") + " " + arguments.getString("host"));

            ((IMenuButtonClickCallBack) field(DCUniMPSDK.getInstance(), "menuButtonClickCallBack")).onClick("__UNI__0000000", "gy");
            assertEquals("小程序版本信息为： 1.0.0", d.lastToast());
        } finally {
            server.stop();
        }
    }
}
