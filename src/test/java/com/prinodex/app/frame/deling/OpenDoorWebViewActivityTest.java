/*
 * Robolectric tests of the door page's Bluetooth unlock. A logged-in user opens a tab page flagged
 * openDoor. The page's unlock calls, sent as JSON through the driver's JavaScript bridge, are
 * answered by a javascript:mobile.onNativeResult load whose JSON carries result, text, pid and
 * device. openDoorPage sets up the shadow Bluetooth adapter with named bonded devices before
 * logging in. unlock sends one call with a fresh callback id and parses the matching answer, and
 * pass lets real time run. After each test the door page is finished before the server stops.
 */
package com.prinodex.app.frame.deling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.LoginSteps;
import com.prinodex.app.frame.util.GsonUtils;

import companyserver.CompanyServer;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import norrira.com.cn.deling.bean.KeyInfo;
import norrira.com.cn.deling.homepage.core.OpenDoorUtil;

@RunWith(RobolectricTestRunner.class)
public class OpenDoorWebViewActivityTest {
    private final AppDriver d = new AppDriver();
    private CompanyServer server;
    /**
     * Counter behind callback ids, so each unlock's answer (u1, u2, ...) can be told from the ones
     * before it.
     */
    private int calls;

    /** Bluetooth on with these locks paired, logged in, on the door page a tab page opened. */
    private void openDoorPage(String... locks) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new HashSet<>();
        for (int i = 0; i < locks.length; i++) {
            // Each lock gets an address differing in its last digit, plus the name given; a key's
            // pid is compared with that name.
            BluetoothDevice lock = adapter.getRemoteDevice("00:11:22:33:44:5" + i);
            shadowOf(lock).setName(locks[i]);
            bonded.add(lock);
        }
        // Replaces the bonded set with exactly these locks.
        shadowOf(adapter).setBondedDevices(bonded);
        d.grantPermissions();
        server = LoginSteps.logIn(d, "alice");
        // Opens work.html as a URL tab with openDoor set, which the wait below expects to land on
        // OpenDoorWebViewActivity.
        d.js("[{\"mode\":\"url\",\"url\":\"/mobile/work.html\",\"title\":\"门禁\",\"openDoor\":true,\"callbackid\":\"p1\"}]");
        d.waitForScreen(OpenDoorWebViewActivity.class);
    }

    @After
    public void stop() {
        // Checked because a failed test may leave another screen on top.
        if (d.top() instanceof OpenDoorWebViewActivity) {
            d.top().finish(); // its OpenDoorUtil is a singleton that lives until the page is destroyed
            d.settle();
        }
        server.stop();
    }

    /** The page's unlock with these keys (pid = lock id); the answer the page gets. */
    private JSONObject unlock(String keys) throws Exception {
        // Pre-increment, so the first call in a test gets u1.
        String id = "u" + ++calls;
        d.js("[{\"mode\":\"unlock\",\"callbackid\":\"" + id + "\",\"keys\":" + keys + "}]");
        // The answer is this prefix, the JSON and a closing parenthesis; the substring below drops
        // that last character.
        String start = "javascript:mobile.onNativeResult(\"" + id + "\",";
        d.waitFor("the door's answer", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the scan's time passes
            return d.lastLoaded().startsWith(start);
        });
        JSONObject answer = new JSONObject(d.lastLoaded().substring(start.length(), d.lastLoaded().length() - 1));
        // Checked on every unlock, so every answer must name an Android device.
        assertTrue(answer.getString("device").contains("Android"));
        return answer;
    }

    /** Runs the app, its clock going with the real one (which the door's 2 s gap reads), for that long. */
    private void pass(long millis) {
        // Measured in real milliseconds; waiting through the driver keeps the app running while
        // they pass.
        long end = System.currentTimeMillis() + millis;
        d.waitFor("time", () -> System.currentTimeMillis() > end);
    }

    @Test
    public void theKeysGivenAreKeptAsACopy() throws Exception {
        openDoorPage("LOCK-A1");
        // Setting the same list twice and finding it still at size 1 shows the door keeps its own
        // copy instead of adding to the caller's list.
        List<KeyInfo> keys = GsonUtils.jsonToList("[{\"pid\":\"LOCK-A1\",\"lock_id\":\"1\"}]", KeyInfo.class);
        OpenDoorUtil door = OpenDoorUtil.openDoorInit(d.top());
        door.setMyKeys(keys);
        door.setMyKeys(keys);
        assertEquals(1, keys.size());
    }

    /** A second unlock 2.5 s into one still searching: the page hears once, that the door opened. */
    @Test
    public void anUnlockWhileAnEarlierOneSearchesIsAnsweredOnce() throws Exception {
        openDoorPage("LOCK-C3");
        d.clockRuns = true;
        d.step();
        // Id u0 cannot clash with unlock's u1; its key is for a lock that isn't bonded, so this
        // unlock keeps searching.
        d.js("[{\"mode\":\"unlock\",\"callbackid\":\"u0\",\"keys\":[{\"pid\":\"LOCK-A1\",\"lock_id\":\"1\"}]}]");
        // 2.5 s of real time passes, past the 2 s gap, before the second unlock is sent.
        pass(2500);
        assertEquals("开门成功", unlock("[{\"pid\":\"LOCK-C3\",\"lock_id\":\"3\"}]").getString("text"));
        String answer = d.lastLoaded();
        // Six more seconds with no change in the last loaded URL shows the earlier unlock never
        // sends a late answer of its own.
        pass(6000);
        assertEquals(answer, d.lastLoaded());
    }

    @Test
    public void unlockOpensTheDoorWhoseKeyThePageGives() throws Exception {
        openDoorPage("LOCK-A1");
        // The first key's lock isn't bonded and the second matches LOCK-A1, so the answer names
        // that pid with result 0.
        JSONObject answer = unlock("[{\"pid\":\"LOCK-B7\",\"lock_id\":\"7\"},{\"pid\":\"LOCK-A1\",\"lock_id\":\"1\"}]");
        assertEquals(0, answer.getInt("result"));
        assertEquals("开门成功", answer.getString("text"));
        assertEquals("LOCK-A1", answer.getString("pid"));
    }

    @Test
    public void eachDoorOutcomeReachesThePage() throws Exception {
        openDoorPage("LOCK-C3");
        JSONObject noKey = unlock("[{\"pid\":\"LOCK-A1\",\"lock_id\":\"1\"}]");
        // Fields are joined into one string so a failure shows them all at once; a key for an
        // absent lock answers with the bonded lock found.
        assertEquals("[1, 您没有这道门的钥匙, LOCK-C3]", "[" + noKey.getInt("result") + ", " + noKey.getString("text") + ", " + noKey.getString("pid") + "]");
        // An empty key list gets its own failure text, with no pid compared.
        JSONObject noKeys = unlock("[]");
        assertEquals("[1, 开门失败，未获取到门锁信息，或未认证用户]", "[" + noKeys.getInt("result") + ", " + noKeys.getString("text") + "]");

        // An empty bonded set leaves the scan nothing to find.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>());
        JSONObject noLock = unlock("[{\"pid\":\"LOCK-C3\",\"lock_id\":\"3\"}]");
        assertEquals("[1, 未检测到蓝牙信号，请重新开门, 00000000]", "[" + noLock.getInt("result") + ", " + noLock.getString("text") + ", " + noLock.getString("pid") + "]");

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // The state change is also broadcast, so a receiver watching Bluetooth state hears it as
        // well as the adapter reporting off.
        d.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        d.settle();
        JSONObject off = unlock("[{\"pid\":\"LOCK-C3\",\"lock_id\":\"3\"}]");
        assertEquals("[1, 蓝牙未开启]", "[" + off.getInt("result") + ", " + off.getString("text") + "]");
    }
}
