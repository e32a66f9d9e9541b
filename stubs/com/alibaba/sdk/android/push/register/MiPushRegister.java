// Stand-in for the Aliyun push SDK's Xiaomi channel (a vendor push service, not rebuilt): no vendor channel here.
package com.alibaba.sdk.android.push.register;

import android.content.Context;
import android.util.Log;

public class MiPushRegister {
    public static void register(Context context, String appId, String appKey) {
        Log.d("MiPushRegister", "no Xiaomi channel in this build; notifications use the main channel");
    }
}
