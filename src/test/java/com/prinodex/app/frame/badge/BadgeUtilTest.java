/*
 * Checks how the setBadge bridge call shows counts. A launcher with a home activity and a
 * badge-count receiver is registered, then the account logs in with the IM tab set to index 1.
 * Each test sends setBadge messages and reads back the three tab badges, the bell icon on the home
 * tab, and every broadcast carrying badge_count.
 */
package com.prinodex.app.frame.badge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.LoginSteps;
import com.prinodex.app.frame.R;

import companyserver.CompanyServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class BadgeUtilTest {
    private final AppDriver d = new AppDriver();
    private CompanyServer server;

    /** The phone's launcher takes badge counts; logged in, with tab 1 as the IM tab. */
    @Before
    public void logIn() throws Exception {
        // The launcher's home activity is registered with the MAIN action and the HOME and DEFAULT
        // categories, the filter used to find the phone's home screen.
        ShadowPackageManager pm = shadowOf(d.app().getPackageManager());
        ComponentName home = new ComponentName("com.example.launcher", "com.example.launcher.Home");
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addActivityIfNotPresent(home);
        pm.addIntentFilterForActivity(home, homeFilter);
        ComponentName badges = new ComponentName("com.example.launcher", "com.example.launcher.Badges");
        // A receiver for BADGE_COUNT_UPDATE is registered so the launcher counts have somewhere to
        // go.
        pm.addReceiverIfNotPresent(badges);
        pm.addIntentFilterForReceiver(badges, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
        // The config edit turns the IM tab index from -1 into 1.
        server = LoginSteps.logIn(d, "alice", "\"imindex\": \"-1\"", "\"imindex\": \"1\"");
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The counts the launcher was sent, in order. */
    private List<Integer> launcherCounts() {
        List<Integer> counts = new ArrayList<>();
        // Every broadcast the app sent is scanned; only those with a badge_count extra count, so
        // -1 is never read.
        for (Intent sent : shadowOf(d.app()).getBroadcastIntents()) {
            if (sent.hasExtra("badge_count")) {
                counts.add(sent.getIntExtra("badge_count", -1));
            }
        }
        return counts;
    }

    /** The badge on each tab ("" when hidden) and the bell's icon on the home page. */
    private String shown() {
        TabButtonGroup tabs = (TabButtonGroup) d.find("ll_radiogroup");
        StringBuilder text = new StringBuilder();
        // Three tabs are read; each adds its text, or nothing when hidden, then a '|' separator.
        // For example "|5||" means only tab 1 shows 5.
        for (int i = 0; i < 3; i++) {
            TextView badge = tabs.getByIndex(i).getBtn().findViewById(R.id.badge);
            text.append(badge.isShown() ? badge.getText() : "").append('|');
        }
        // The bell is the right-hand button in tab 0's fragment view, and the ring_point resource
        // marks it as dotted.
        ImageButton bell = tabs.getByIndex(0).getFragment().getView().findViewById(R.id.right);
        return text.append(shadowOf(bell.getDrawable()).getCreatedFromResId() == R.mipmap.ring_point ? "bell dot" : "bell").toString();
    }

    @Test
    public void setBadgeShowsTheImCountOnItsTabTheLauncherAndTheBellTillLogout() throws Exception {
        // Setting 5 on the IM tab shows it on tab 1, dots the bell and sends 5 to the launcher.
        d.js("[{\"mode\":\"setBadge\",\"index\":\"1\",\"value\":\"5\"}]");
        assertEquals("|5||bell dot", shown());
        assertEquals("[5]", launcherCounts().toString());
        // Logging out without asking sends 0, so the launcher list becomes [5, 0].
        d.js("[{\"mode\":\"logout\",\"isAsk\":false}]");
        assertEquals("[5, 0]", launcherCounts().toString());
    }

    @Test
    public void anotherTabsBadgeLeavesTheLauncherAloneATextCountCountsAs99AndZeroClears() throws Exception {
        // A count on tab 0, which is not the IM tab, shows only there: the bell stays plain and
        // the launcher gets nothing.
        d.js("[{\"mode\":\"setBadge\",\"index\":\"0\",\"value\":\"3\"}]");
        assertEquals("3|||bell", shown());
        assertEquals("[]", launcherCounts().toString());
        // "99+" shows as 99 on tab 1 and reaches the launcher as 99; 0 then hides that badge,
        // clears the bell's dot and sends 0.
        d.js("[{\"mode\":\"setBadge\",\"index\":\"1\",\"value\":\"99+\"}]");
        assertEquals("3|99||bell dot", shown());
        d.js("[{\"mode\":\"setBadge\",\"index\":\"1\",\"value\":\"0\"}]");
        assertEquals("3|||bell", shown());
        assertEquals("[99, 0]", launcherCounts().toString());
    }
}
