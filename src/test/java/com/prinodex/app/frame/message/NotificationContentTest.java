package com.prinodex.app.frame.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prinodex.app.frame.index.PrinodexTabMainActivity;
import com.prinodex.app.frame.web.activity.PrinodexWebViewActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationContentTest {

    private static String skip(String json, String clickWhere) {
        Map<String, Object> info = NotificationContent.getSkipInfo(json, clickWhere);
        Object screen = info.get(NotificationContent.SKIPACTIVITYCLASS);
        return (screen == null ? null : ((Class<?>) screen).getSimpleName()) + " " + info.get(NotificationContent.SKIPURL)
                + " " + info.get(NotificationContent.SKIPTITLE);
    }

    @Test
    public void fromTheNotificationAPopupOpensItsPageAndAnythingElseTheTabs() {
        assertEquals(PrinodexWebViewActivity.class.getSimpleName() + " /bpm/a.jsp null",
                skip("{\"method\":\"popup\",\"url\":\"/bpm/a.jsp\"}", NotificationContent.NOTIFICATION));
        assertEquals(PrinodexTabMainActivity.class.getSimpleName() + " null null",
                skip("{\"method\":\"message\",\"url\":\"/bpm/a.jsp\"}", NotificationContent.NOTIFICATION));
    }

    @Test
    public void elsewhereTheMessageTypeChoosesThePageAndTitle() {
        assertEquals("PrinodexWebViewActivity " + NotificationContent.TODO_URL + " 待办", skip("{\"msgtype\":\"processtask\",\"url\":\"/x\"}", "list"));
        assertEquals("PrinodexWebViewActivity " + NotificationContent.REPAIR_LIST + " 待报修", skip("{\"msgtype\":\"cusservice\",\"url\":\"/x\"}", "list"));
        assertEquals("PrinodexWebViewActivity /x ", skip("{\"msgtype\":\"openurl\",\"url\":\"/x\"}", "list"));
        assertEquals("null /x ", skip("{\"msgtype\":\"chat\",\"url\":\"/x\"}", "list"));
        assertTrue(NotificationContent.getSkipInfo("not json", "list").isEmpty());
        assertNull(NotificationContent.getSkipInfo(null, "list"));
    }
}
