// Stand-in for the Aliyun push SDK's Oppo channel (a vendor push service, not rebuilt): no vendor channel here.
package com.alibaba.sdk.android.push.register;

import android.content.Context;
import android.util.Log;

public class OppoRegister {
    public static void register(Context context, String appKey, String appSecret) {
        Log.d("OppoRegister", "no Oppo channel in this build; notifications use the main channel");
    }
}
