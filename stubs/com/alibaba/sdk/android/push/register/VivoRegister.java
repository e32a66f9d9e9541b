// Stand-in for the Aliyun push SDK's Vivo channel (a vendor push service, not rebuilt): no vendor channel here.
package com.alibaba.sdk.android.push.register;

import android.content.Context;
import android.util.Log;

public class VivoRegister {
    public static void register(Context context) {
        Log.d("VivoRegister", "no Vivo channel in this build; notifications use the main channel");
    }
}
