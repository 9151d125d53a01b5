package com.aldeno.ostrzegator;

import android.content.Context;

import java.io.File;

/**
 * Locks implementation
 */
class Locks {
    private static final String whereLog = "L";

    /**
     * The lock is a directory, since mkdir creates it only if absent. lock() always returns: after
     * 1000 one-second waits, or on an error, it proceeds without holding it.
     */
    static void lock(Context context, String lockName) {
        try {
            File lockDir = new File(context.getFilesDir() + "/locks/" + lockName);
            for (int i = 0; i < Const.MAX_LOCK_RETRIES; i++) {
                if (lockDir.mkdirs()) break;
                // A lock directory older than 10 s is treated as abandoned and taken over as is.
                // One removed meanwhile reads 0 and is tried again on the next round.
                long modified = lockDir.lastModified();
                if (modified != 0 && System.currentTimeMillis() - modified > Const.UNLOCK_FORCE_TIME) break;
                Tools.sleep(Const.UNLOCK_RETRY_TIME);
            }
        } catch (Exception e) {
            Tools.ERR(context, whereLog, "lock() - mkdir failed [" + lockName + "]", e);
        }
    }

    static void unlock(Context context, String lockName) {
        try {
            File lockDir = new File(context.getFilesDir() + "/locks/" + lockName);
            // Removes the lock whoever created it.
            lockDir.delete();
        } catch (Exception e) {
            Tools.ERR(context, whereLog, "unlock() - rmdir failed [" + lockName + "]", e);
        }
    }
}
