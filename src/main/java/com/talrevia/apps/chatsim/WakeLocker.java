/*
 * Tracks one Android wake lock in a static field, either a partial lock that keeps the CPU running
 * or a bright-screen lock that also turns the screen on. Each acquire method first releases any
 * lock still held, then creates and acquires a new one. release() frees the current lock and
 * clears the reference, so the next acquire starts fresh.
 */
package com.talrevia.apps.chatsim;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.PowerManager;

@SuppressLint("Wakelock")
public abstract class WakeLocker {
    private static volatile PowerManager.WakeLock wakeLock;

    public static synchronized void acquirePartial(final Context ctx, final String LOCK_NAME) {
        if (wakeLock != null) {
            if(wakeLock.isHeld()){
                wakeLock.release();
            }
        }
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
        // Reference counting is on, so each acquire needs a matching release. Each lock object is
        // acquired exactly once here, so one release frees it.
        wakeLock.setReferenceCounted(true);
        wakeLock.acquire();
    }

    public static synchronized void acquireFull(final Context ctx, final String LOCK_NAME) {
        if (wakeLock != null) {
            if(wakeLock.isHeld()){
                wakeLock.release();
            }
        }
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is taken, and ON_AFTER_RELEASE
        // keeps it lit briefly after release.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE, LOCK_NAME);
        wakeLock.setReferenceCounted(true);
        wakeLock.acquire();
    }

    public static void release() {
        if (wakeLock != null) {
            if(wakeLock.isHeld()){
                wakeLock.release();
            }
        }
        // Clearing the field stops later calls from touching a lock that has already been
        // released.
        wakeLock = null;
    }
}
