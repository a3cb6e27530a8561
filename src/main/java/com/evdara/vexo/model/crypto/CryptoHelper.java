/*
 * Keeps the current user's elliptic-curve key pair in two files under that user's directory.
 * generateKeys gets a new pair from CryptoMethods, saves its public point on the current user,
 * stores both keys through setKeyPair and reports back on the main thread. Every setKeyPair call
 * ends with a KEY_PAIR_CHANGED local broadcast. The read and check methods resolve the same file
 * paths through fileForFilename.
 */
package com.evdara.vexo.model.crypto;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.parse.ParseException;
import com.parse.SaveCallback;
import com.evdara.vexo.model.FileHelper;
import com.evdara.vexo.model.SharedModel;

import java.io.File;

public final class CryptoHelper {

    /**
     * Action of the in-process broadcast sent after each key write; listeners register for it with
     * LocalBroadcastManager.
     */
    public static String KEY_PAIR_CHANGED = "KEY_PAIR_CHANGED";

    public interface GenerationCallback {
        public void run(ParseException e);
    }
    /**
     * Runs inside CryptoMethods' main-thread callback, where the public point is derived by a
     * blocking worker call. The pair is stored whether or not the save failed. The save error,
     * null on success, goes to completion, which may be null.
     */
    public static void generateKeys(final Context context, final GenerationCallback completion) {
        CryptoMethods.generateEllipticKeys(new CryptoMethods.GenerationCallback() {
            public void done(final CryptoMethods.KeyPair keyPair) {
                byte[] publicPointData = CryptoMethods.publicPointForPublicKey(keyPair.publicKey);
                SharedModel.sharedModel().currentUser().setPublicKeyDataPoint(publicPointData, new SaveCallback() {
                    public void done(final ParseException e) {
                        if (e != null) {
                            Log.d("vexo", "error setting public key data point :(");
                        }

                        setKeyPair(context, keyPair.privateKey, keyPair.publicKey);

                        if (completion != null) {
                            mainHandler().post(new Runnable() {
                                public void run() {
                                    completion.run(e);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    public static boolean publicKeyExists(Context context) {
        File f = fileForFilename(context, PUBLIC_FILE);
        return f.exists();
    }
    public static boolean privateKeyExists(Context context) {
        File f = fileForFilename(context, PRIVATE_FILE);
        return f.exists();
    }
    /**
     * The existence checks short-circuit, so a missing file gives false without reading anything.
     * Otherwise it blocks until the worker thread validates both keys.
     */
    public static boolean keyPairIsValid(Context context) {
        return (publicKeyExists(context) && privateKeyExists(context))
                && CryptoMethods.validateKeyPair(privateKey(context), publicKey(context));
    }

    public static byte[] publicKey(Context context) {
        return FileHelper.readBytesFromFile(fileForFilename(context, PUBLIC_FILE));
    }
    public static byte[] privateKey(Context context) {
        return FileHelper.readBytesFromFile(fileForFilename(context, PRIVATE_FILE));
    }
    public static void setKeyPair(Context context, byte[] privateKey, byte[] publicKey) {
        FileHelper.writeBytesToFile(fileForFilename(context, PRIVATE_FILE), privateKey);
        FileHelper.writeBytesToFile(fileForFilename(context, PUBLIC_FILE), publicKey);
        // Sent only after both writes return, so listeners that read the files see the new pair.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(KEY_PAIR_CHANGED));
    }

    private static final String PRIVATE_FILE = "priv";
    private static final String PUBLIC_FILE = "pub";

    private static File fileForFilename(Context context, String filename) {
        File baseDir = FileHelper.directoryForCurrentUser(context);
        return new File(baseDir, filename);
    }

    private static Handler mMainHandler;
    /**
     * Created on first use; posting through it makes completion run on the UI thread whichever
     * thread finished the save.
     */
    private static Handler mainHandler() {
        if (mMainHandler == null) {
            mMainHandler = new Handler(Looper.getMainLooper());
        }
        return mMainHandler;
    }
}
