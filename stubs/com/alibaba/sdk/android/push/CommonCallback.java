// Stand-in for the Aliyun push SDK (a push service, not rebuilt): the callback its calls answer through.
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
