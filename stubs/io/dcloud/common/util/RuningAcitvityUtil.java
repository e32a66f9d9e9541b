// Stand-in for the DCloud uni mini-program SDK (a host program for mini-programs, not rebuilt): process name lookup.
package io.dcloud.common.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

public class RuningAcitvityUtil {

    /** The name of the process this code runs in; the package's process name when the system lists none. */
    public static String getAppName(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        if (processes != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid && info.processName != null) {
                    return info.processName;
                }
            }
        }
        String processName = context.getApplicationInfo().processName;
        return processName != null ? processName : context.getPackageName();
    }
}
