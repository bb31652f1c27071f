/*
 * Tells whether the current process is the app's main process, working it out once per application
 * object and caching the answer in static fields. The answer comes from the running-process list:
 * the entry whose pid is this process gives the process name, which is compared with the package
 * name.
 */
package com.ixvotec.process;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.ixvotec.tile2.GameApp;

import java.util.List;

public class AppModeUtil {

    private static Context context;
    private static boolean mainProcess;

    /**
     * Looks up, once for the running app, whether this process is its main one: the process
     * named as the package.
     */
    public static synchronized void ensureInitialized() {
        // The cached answer belongs to one application Context; a new GameApp.context, such as a
        // fresh application in each test, makes the lookup run again.
        if (context == GameApp.context) {
            return;
        }
        context = GameApp.context;
        String processName = null;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                // Only the entry with this process's pid matters; when none matches, processName
                // stays null and the process counts as not main.
                if (info.pid == Process.myPid()) {
                    processName = info.processName;
                }
            }
        }
        // For package "p", a process named "p" is main, while "p:remote" or an unknown name is
        // not.
        mainProcess = context.getPackageName().equals(processName);
    }

    public static boolean isMainProcess() {
        ensureInitialized();
        return mainProcess;
    }
}
