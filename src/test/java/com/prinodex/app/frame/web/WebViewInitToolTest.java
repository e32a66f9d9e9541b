package com.prinodex.app.frame.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.web.webview.PrinodexWebViewClient;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewInitToolTest {

    @Test
    public void initWebViewGivesThePageTheBridgeAndBackStepsThroughItsHistory() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        WebView web = new WebView(activity);
        JavaScriptInterface bridge = new JavaScriptInterface(MainApplication.getMainApp(), activity, web, new ArrayList<>());
        WebViewInitTool.initWebView(web, bridge);
        assertSame(bridge, shadowOf(web).getJavascriptInterface(JSCommand.JS_NATIVE_API));
        assertTrue(web.getSettings().getJavaScriptEnabled() && web.getSettings().getDomStorageEnabled());
        assertTrue(shadowOf(web).getWebViewClient() instanceof PrinodexWebViewClient);

        shadowOf(web).pushEntryToHistory("http://localhost/a.html");
        shadowOf(web).pushEntryToHistory("http://localhost/b.html");
        // What View.dispatchKeyEvent hands the back key to (Robolectric's WebView does not pass it on).
        Method listenerInfo = View.class.getDeclaredMethod("getListenerInfo");
        listenerInfo.setAccessible(true);
        Object listeners = listenerInfo.invoke(web);
        Field onKey = listeners.getClass().getDeclaredField("mOnKeyListener");
        onKey.setAccessible(true);
        View.OnKeyListener keys = (View.OnKeyListener) onKey.get(listeners);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(keys.onKey(web, KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(keys.onKey(web, KeyEvent.KEYCODE_BACK, back));
    }
}
