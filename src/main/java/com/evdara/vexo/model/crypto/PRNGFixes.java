/*
 * Reads 32 bytes from the kernel's /dev/urandom and passes them to setSeed on a newly created
 * SecureRandom. The private constructor leaves the static apply method as the only entry point.
 */
package com.evdara.vexo.model.crypto;

import android.util.Log;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.SecureRandom;

/*
 * Seeds the platform's SecureRandom from the kernel before any key is made.
 */
public final class PRNGFixes {

    private static final int SEED_SIZE = 32;

    private PRNGFixes() {
    }

    /**
     * Mixes fresh bytes from /dev/urandom into the default SecureRandom. The default providers
     * (OpenSSL on Android, NativePRNG on a desktop JVM) share one generator state among all their
     * instances, so seeding a new instance reaches the others. setSeed only adds to that state,
     * never replaces it, so calling this more than once is harmless. If the device cannot be
     * read, the error is logged and the platform's own seeding is left as is.
     */
    public static void apply() {
        byte[] seed = new byte[SEED_SIZE];
        try {
            DataInputStream in = new DataInputStream(new FileInputStream("/dev/urandom"));
            try {
                // readFully blocks until all 32 bytes arrive. If the stream ends early it throws
                // EOFException, which is an IOException, so a partly filled seed never reaches
                // setSeed.
                in.readFully(seed);
            } finally {
                // The finally block closes the stream whether the read succeeded or failed. A
                // failure to open throws before the inner try, so there is nothing to close in
                // that case.
                in.close();
            }
        } catch (IOException e) {
            Log.d("vexo", "could not read /dev/urandom to seed SecureRandom");
            // Returning here skips setSeed entirely, so the unfilled array is never used.
            return;
        }
        new SecureRandom().setSeed(seed);
    }
}
