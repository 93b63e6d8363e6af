package com.brariro.stubs;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * Stand-in for the device's per-process memory figures, listed in robolectric.properties.
 * Robolectric's ActivityManager answers getProcessMemoryInfo with null, where a device gives one
 * Debug.MemoryInfo a process; this one gives an empty one (no pages counted) for each pid.
 */
@Implements(ActivityManager.class)
public class ShadowDeviceActivityManager extends ShadowActivityManager
{
    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids)
    {
        // Entries stay zeroed, unlike Android, which fills in each process's memory figures.
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++)
            infos[i] = new Debug.MemoryInfo();
        return infos;
    }
}
